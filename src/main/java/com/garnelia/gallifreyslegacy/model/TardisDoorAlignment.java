package com.garnelia.gallifreyslegacy.model;

/**
 * Sub-block door alignment: a sideways door shift in quarter-block steps.
 * Pure math only.
 */
public final class TardisDoorAlignment {
    private TardisDoorAlignment() {}

    /** Valid alignment steps, 0..{@value #MAX_STEP}. */
    public static final int MIN_STEP = 0;
    public static final int MAX_STEP = 3;

    /** Sideways shift per step, in blocks (4 geo units). */
    public static final double STEP_BLOCKS = 0.25;

    /** Clamp a (possibly out-of-range) step value to 0..3. */
    public static int clamp(int steps) {
        return Math.max(MIN_STEP, Math.min(MAX_STEP, steps));
    }

    /** Shift distance in blocks for a step. */
    public static double lateralShiftBlocks(int steps) {
        // Out-of-range steps are clamped first. Examples: step 2 is 0.5 blocks (8 geo units), and
        // step 7 becomes 3, which is 0.75 blocks.
        return clamp(steps) * STEP_BLOCKS;
    }

    /** Shift distance in geo units for a step. */
    public static double lateralShiftGeoUnits(int steps) {
        return lateralShiftBlocks(steps) * 16.0;
    }

    /** Tool cycle: 0 → 1 → 2 → 3 → 0. */
    public static int cycle(int current) {
        // Any value of 3 or more wraps to 0. Other values just go up by one, without clamping.
        return current >= MAX_STEP ? MIN_STEP : current + 1;
    }
}
