package com.garnelia.gallifreyslegacy.compat.portal.voidscape;

import com.garnelia.gallifreyslegacy.compat.portal.core.render.PassLevel;
import com.garnelia.gallifreyslegacy.compat.portal.core.render.PerPortalValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import tamaized.voidscape.registry.ModBiomes;

/**
 * Per-pass aurora strength for Voidscape's stormy biomes, eased per portal and sampled at the
 * pass camera's position.
 *
 * <p>A sample that reaches the visible floor "arms" the count for the current pass; otherwise
 * nothing is armed.
 */
public final class PortalAurora {

    private static final float FULL = 60.0F;
    private static final float EASING = 0.05F;

    private static final float VISIBLE_FLOOR = 0.5F;

    private static final PerPortalValue COUNT = new PerPortalValue(EASING);
    /**
     * NaN marks "not armed". An armed count is always at least VISIBLE_FLOOR, so any finite value
     * means armed.
     */
    private static float armedCount = Float.NaN;

    private PortalAurora() {}

    /**
     * Samples the current pass level's biome at the camera and arms the eased count when it is
     * visible. Returns 0 when nothing is armed.
     */
    public static float sampleAndArm(ModBiomes biomes, float partialTick) {
        // Disarm first so that every early return below leaves nothing armed from an earlier pass.
        armedCount = Float.NaN;

        ClientLevel level = PassLevel.current();
        // With no pass level or no biomes, this returns 0 without sampling, so COUNT is not fed
        // this call.
        if (level == null || biomes == null) return 0F;

        Holder<Biome> biome = level.getBiome(PassLevel.cameraBlockPos());
        boolean stormy = biome.is(biomes.THUNDER_FOREST) || biome.is(biomes.THUNDERSPIRES);
        // The target is FULL (60) in either stormy biome and 0 anywhere else. COUNT eases toward
        // it at EASING.
        COUNT.sample(stormy ? FULL : 0F);

        float count = COUNT.get(partialTick, 0F);
        // Eased counts below 0.5 stay unarmed and return 0.
        if (count < VISIBLE_FLOOR) return 0F;

        armedCount = count;
        return count;
    }

    public static void disarm() {
        armedCount = Float.NaN;
    }

    public static boolean isArmed() {
        return !Float.isNaN(armedCount);
    }

    public static float armedCount() {
        return armedCount;
    }

    public static void tick() {
        COUNT.tick();
    }

    public static void reset() {
        // This clears the eased state and the armed value together, so no stale count survives a
        // reset.
        COUNT.reset();
        disarm();
    }
}
