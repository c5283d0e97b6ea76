/*
 * Declares four entity types in one deferred register under the "gallifreys_legacy" namespace,
 * each built lazily by a supplier once the entity-type registry event fires. All four use the MISC
 * category and send updates every tick; the console control and scanner hitbox types also opt out
 * of saving and summoning. The register only becomes live through register(modBus), which hands it
 * to LegacyAliases before attaching it to the bus. Until that event has run, the holders here have
 * no bound value.
 */
package com.garnelia.gallifreyslegacy.registry;

import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlEntity;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.portal.ScannerScreenHitbox;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static holder class; the fields are read directly and nothing is instantiated.
 */
public final class ModEntities {
    /**
     * Every entity type in the mod is added to this one register, so its namespace sets the id of
     * each entry, for example "gallifreys_legacy:falling_exterior".
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "gallifreys_legacy");

    /** Exterior while falling. */
    public static final DeferredHolder<EntityType<?>, EntityType<TardisFallingExteriorEntity>> FALLING_EXTERIOR =
            ENTITY_TYPES.register("falling_exterior",
                    () -> EntityType.Builder.of(TardisFallingExteriorEntity::new, MobCategory.MISC)
                            .sized(0.98f, 1.0f)
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build("falling_exterior"));

    /** Exterior during a piloted flight. */
    public static final DeferredHolder<EntityType<?>, EntityType<TardisPilotedExteriorEntity>> PILOTED_EXTERIOR =
            ENTITY_TYPES.register("piloted_exterior",
                    () -> EntityType.Builder.of(TardisPilotedExteriorEntity::new, MobCategory.MISC)
                            .sized(0.98f, 1.0f)
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build("piloted_exterior"));

    /** A physical console control. Never saved, not summonable. */
    public static final DeferredHolder<EntityType<?>, EntityType<ConsoleControlEntity>> CONSOLE_CONTROL =
            ENTITY_TYPES.register("console_control",
                    () -> EntityType.Builder.of(ConsoleControlEntity::new, MobCategory.MISC)
                            .sized(0.2f, 0.18f)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .noSave()
                            .noSummon()
                            .build("console_control"));

    /** Scanner-screen hit volume; never saved, not summonable. */
    public static final DeferredHolder<EntityType<?>, EntityType<ScannerScreenHitbox>> SCANNER_SCREEN_HITBOX =
            ENTITY_TYPES.register("scanner_screen_hitbox",
                    () -> EntityType.Builder.of(ScannerScreenHitbox::new, MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .noSave()
                            .noSummon()
                            .build("scanner_screen_hitbox"));

    /**
     * Call once during mod construction with the mod event bus. If this call is skipped, none of
     * the four types is registered and every holder stays unbound.
     */
    public static void register(IEventBus modBus) {
        // LegacyAliases receives the register before it is attached to the bus, while the registry
        // event has not yet fired.
        LegacyAliases.addFor(ENTITY_TYPES);
        // Attaching to the bus is what makes the suppliers run during the entity-type registry
        // event.
        ENTITY_TYPES.register(modBus);
    }

    /**
     * Private constructor, so the class can't be instantiated.
     */
    private ModEntities() {}
}
