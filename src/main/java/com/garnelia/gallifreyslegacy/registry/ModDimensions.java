/*
 * Holds resource keys for the TARDIS interior dimension type, the fallback interior level and the
 * void noise settings, with ids taken from TardisMod.id. Nothing is registered in code, so a
 * lookup with one of these keys finds an entry only if data defines it.
 */
package com.garnelia.gallifreyslegacy.registry;

import com.garnelia.gallifreyslegacy.TardisMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.neoforged.bus.api.IEventBus;

public final class ModDimensions {
    /** Dimension type of TARDIS interiors. */
    public static final ResourceKey<DimensionType> TARDIS_INTERIOR_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE,
            TardisMod.id("tardis_interior_type"));

    /** Fallback interior level. */
    public static final ResourceKey<Level> TARDIS_FALLBACK_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            TardisMod.id("tardis_interior"));

    public static final ResourceKey<NoiseGeneratorSettings> TARDIS_NOISE_SETTINGS = ResourceKey.create(
            Registries.NOISE_SETTINGS,
            TardisMod.id("tardis_void"));

    /**
     * Accepts the mod bus like the other register methods but uses none of it, so calling it has
     * no effect.
     */
    public static void register(IEventBus modBus) {
        // Nothing to register here: these keys refer to datapack-defined entries.
    }

    private ModDimensions() {}
}
