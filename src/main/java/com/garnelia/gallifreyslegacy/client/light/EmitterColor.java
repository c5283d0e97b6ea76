package com.garnelia.gallifreyslegacy.client.light;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Per-emitter chromatic colour.</b>
 *
 * <p>Resolves the <em>true</em> colour of a vanilla emitter so a blue soul torch leaves a blue pool
 * instead of a uniform warm-white one.
 *
 * <p>No {@code net.minecraft.client.*} imports.  The map-colour lookup
 * ({@link BlockState#getMapColor}) is guarded by try/catch so a null level or a
 * failed lookup drops to the warm-white fallback instead of throwing — mirroring the soft-fail style of
 * {@link DynamicLightCompat}.
 */
public final class EmitterColor {
    /** Warm-white fallback.  Also the unknown/dark-map-colour answer. */
    public static final float[] WARM = {1f, 0.72f, 0.35f};

    /** Soft blue-white daylight tint. */
    public static final float[] DAYLIGHT = {0.75f, 0.86f, 1f};

    /** Saturated blue — soul-fire torches / lanterns. */
    private static final float[] SOUL = {0.45f, 0.78f, 1f};

    /** Red — generic redstone emission (redstone lamps defer to their map colour). */
    private static final float[] REDSTONE = {1f, 0.22f, 0.18f};

    private EmitterColor() {
    }

    /**
     * Resolve the chromatic emitter colour for {@code state} at {@code pos} in {@code level}.  A
     * curated palette first (by registry path), then the block's
     * {@link MapColor}; anything unknown/dark returns {@link #WARM}.  Never throws.
     */
    public static float[] rgb(BlockState state, Level level, BlockPos pos) {
        // The returned array may be one of the shared constants, so callers must not write into
        // it.
        if (state == null) {
            return WARM;
        }
        Block block = state.getBlock();
        // Only the registry path is matched and the namespace is ignored, so any mod's block with
        // a matching path word gets the same palette.
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        float[] known = knownPath(path);
        if (known != null) {
            return known;
        }
        // Stays 0 when the map colour is missing or the lookup throws, and fromPacked turns 0 into
        // WARM.
        int col = 0;
        try {
            MapColor mc = state.getMapColor(level, pos);
            if (mc != null) {
                col = mc.col;
            }
        } catch (Throwable ignored) {
            col = 0;
        }
        return fromPacked(col);
    }

    /**
     * Unpack a {@link MapColor#col} ({@code 0xRRGGBB}; higher bits are ignored) into float RGB.
     * A zero colour returns {@link #WARM}.
     */
    public static float[] fromPacked(int col) {
        // Example: 0xFF8000 gives {1.0, about 0.502, 0.0}. Bits above 24 are dropped.
        int rgb = col & 0x00FFFFFF;
        if (rgb == 0) {
            return WARM;
        }
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        return new float[]{r, g, b};
    }

    /**
     * Curated registry-path palette for vanilla emitters (soul torches / soul lantern / soul campfire
     * share blue).  Returns {@code null} for anything not in the curated set, so the caller falls
     * through to the {@link MapColor} answer.  Order matters: {@code soul} must win over the generic
     * {@code torch} / {@code lantern} / {@code campfire} tests.
     */
    @Nullable
    static float[] knownPath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        // Checked first, so soul_campfire or soul_lantern gets SOUL before the generic
        // campfire/lantern test.
        if (path.contains("soul")) {
            return SOUL;
        }
        // Must come before the plain redstone test, or redstone_lamp would get REDSTONE instead of
        // its map colour.
        if (path.contains("redstone_lamp") || path.contains("glowstone")
                || path.contains("shroomlight") || path.contains("sea_lantern")
                || path.contains("end_rod") || path.contains("beacon")
                || path.contains("froglight")) {
            return null; // defer to MapColor
        }
        if (path.contains("redstone")) {
            return REDSTONE;
        }
        // "fire" also matches any path containing that word, not just campfire.
        if (path.contains("torch") || path.contains("lantern") || path.contains("campfire")
                || path.contains("fire") || path.contains("lava")) {
            return WARM;
        }
        return null;
    }
}
