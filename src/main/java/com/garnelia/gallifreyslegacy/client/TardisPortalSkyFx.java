/*
 * Chooses which level, position, time and weather feed sky rendering while the player stands in a
 * TARDIS interior doorway. Because the mirror gate returns false, mirrorExteriorLevel yields null
 * and weatherSampleLevel hands back the level it was given. The time, moon and weather helpers
 * read cached exterior values from the portal integration. Time and moon phase fall back to the
 * interior level when nothing usable is cached, and the door helper derives a view direction from
 * the first open interior door.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client sky / atmosphere helpers that sample the exterior world's time, weather and biome
 * for interior doorways.
 * <p>
 * Exterior mirroring is off: {@link #shouldMirrorExteriorAtmosphere} always returns false, so
 * these hooks never enable a mirrored exterior pass.
 */
public final class TardisPortalSkyFx {

    private TardisPortalSkyFx() {}

    public static boolean shouldMirrorExteriorAtmosphere(@Nullable ClientLevel level) {
        return false;
    }

    /**
     * On renderer refresh inside a TARDIS interior, reapplies the cached exterior world states
     * and schedules a post-reload scan refresh.
     */
    public static void onInteriorRendererRefresh(@Nullable ClientLevel level) {
        // A null level or a dimension that is not a TARDIS interior makes this a no-op.
        if (level == null || !TardisClientScan.isTardisInterior(level.dimension())) {
            return;
        }
        ImmersivePortalsIntegration.reapplyCachedExteriorWorldStates();
        TardisClientScan.schedulePostReloadRefresh();
    }

    @Nullable
    public static ClientLevel mirrorExteriorLevel(@Nullable ClientLevel playerLevel) {
        // With the current gate this always returns null and never queries the integration.
        if (!shouldMirrorExteriorAtmosphere(playerLevel)) {
            return null;
        }
        return ImmersivePortalsIntegration.getPrimaryExteriorClientWorld();
    }

    /** Level to use for weather/biome sky decisions while in an interior. */
    public static net.minecraft.client.multiplayer.ClientLevel weatherSampleLevel(
            net.minecraft.client.multiplayer.ClientLevel level) {
        net.minecraft.client.multiplayer.ClientLevel exterior = mirrorExteriorLevel(level);
        return exterior != null ? exterior : level;
    }

    /** Sample position inside the exterior client world, or {@code Vec3.ZERO} when none is known. */
    public static net.minecraft.world.phys.Vec3 doorwayWeatherSamplePos(
            net.minecraft.client.multiplayer.ClientLevel exteriorLevel) {
        // The integration is asked for a fog sample block in the exterior level's dimension; null
        // means none is known.
        net.minecraft.core.BlockPos sample =
                com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration
                        .exteriorFogSamplePos(exteriorLevel.dimension());
        if (sample != null) {
            return net.minecraft.world.phys.Vec3.atCenterOf(sample);
        }
        return net.minecraft.world.phys.Vec3.ZERO;
    }

    /** Biome precipitation at the doorway; rain when there is no sample position. */
    public static net.minecraft.world.level.biome.Biome.Precipitation doorwayPrecipitation(
            net.minecraft.client.multiplayer.ClientLevel exteriorLevel) {
        net.minecraft.world.phys.Vec3 sample = doorwayWeatherSamplePos(exteriorLevel);
        // atCenterOf always yields half-block coordinates, so a real sample can never equal ZERO,
        // which makes ZERO a reliable marker for "no sample".
        if (sample.equals(net.minecraft.world.phys.Vec3.ZERO)) {
            return net.minecraft.world.level.biome.Biome.Precipitation.RAIN;
        }
        net.minecraft.core.BlockPos bp = net.minecraft.core.BlockPos.containing(sample);
        // Precipitation comes from the biome at the sample block and is evaluated at that same
        // block.
        return exteriorLevel.getBiome(bp).value().getPrecipitationAt(bp);
    }

    public static float mirroredTimeOfDay(net.minecraft.client.multiplayer.ClientLevel interior, float partialTick) {
        long dayTicks =
                com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration
                        .mirroredExteriorDayTimeTicks();
        net.minecraft.world.level.dimension.DimensionType type =
                com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration
                        .mirroredExteriorDimensionType();
        // A negative tick count or a missing dimension type means nothing usable is cached, so the
        // interior's own interpolated time is used instead.
        if (dayTicks >= 0 && type != null) {
            return type.timeOfDay(dayTicks);
        }
        return interior.getTimeOfDay(partialTick);
    }

    public static int mirroredMoonPhase(net.minecraft.client.multiplayer.ClientLevel interior) {
        long dayTicks =
                com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration
                        .mirroredExteriorDayTimeTicks();
        net.minecraft.world.level.dimension.DimensionType type =
                com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration
                        .mirroredExteriorDimensionType();
        // Uses the same cached-or-fallback rule as mirroredTimeOfDay, but with no partial tick.
        if (dayTicks >= 0 && type != null) {
            return type.moonPhase(dayTicks);
        }
        return interior.getMoonPhase();
    }

    public static float mirroredRainLevel() {
        // Returns the integration's cached exterior rain level, with no fallback to the interior
        // level.
        return com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration
                .mirroredExteriorRainLevel();
    }

    public static float mirroredThunderLevel() {
        return com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration
                .mirroredExteriorThunderLevel();
    }

    /**
     * Sky pass view vector for the open doorway: the facing of the first open interior door,
     * otherwise the fallback entity's look (or +Z without one).
     */
    public static net.minecraft.world.phys.Vec3 doorwayExteriorViewVector(
            @Nullable net.minecraft.world.entity.Entity fallback) {
        net.minecraft.client.multiplayer.ClientLevel level =
                net.minecraft.client.Minecraft.getInstance().level;
        if (level != null) {
            // Doors are checked in scan order, and the first one with either half open decides the
            // direction; closed doors are skipped.
            for (com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity door :
                    TardisClientScan.doorwayInteriorDoors(level)) {
                net.minecraft.world.level.block.state.BlockState state = door.getBlockState();
                if (!state.getValue(
                                        com.garnelia.gallifreyslegacy.block
                                                .TardisInteriorDoorBlock
                                                .OPEN_LEFT)
                                && !state.getValue(
                                        com.garnelia.gallifreyslegacy.block
                                                .TardisInteriorDoorBlock
                                                .OPEN_RIGHT)) {
                    continue;
                }
                // The door's facing normal becomes a unit vector, for example facing north gives
                // (0, 0, -1).
                return net.minecraft.world.phys.Vec3.atLowerCornerOf(
                        state.getValue(
                                        com.garnelia.gallifreyslegacy.block
                                                .TardisInteriorDoorBlock
                                                .FACING)
                                .getNormal());
            }
        }
        // The fallback look vector is taken at partial tick 1.
        return fallback != null ? fallback.getViewVector(1f) : new net.minecraft.world.phys.Vec3(
                0, 0, 1);
    }
}
