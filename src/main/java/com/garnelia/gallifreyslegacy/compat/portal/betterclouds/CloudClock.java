package com.garnelia.gallifreyslegacy.compat.portal.betterclouds;

/**
 * Keeps the cloud clock continuous across game-time skips: whole days are
 * dropped, a forward remainder is eased in over time, and a backward
 * remainder is dropped at once.
 */
public final class CloudClock {

    /** Ticks in one day. */
    private static final double DAY_TICKS = 24_000.0;
    /** Ticks per second above which a change counts as a skip. */
    private static final double MAX_HONEST_RATE = 15_000.0;
    /** Smallest tick change that can count as a skip. */
    private static final long MIN_ABRUPT_TICKS = 60L;
    /** Share of the remaining ease left after one second. */
    private static final double DECAY_PER_SECOND = 0.15;

    /**
     * All state is static, so every caller shares one clock. Feeding it two unrelated time sources
     * would read their difference as skips.
     */
    private static boolean initialized;
    /** Previous raw sample. */
    private static long lastRaw;
    /** Ticks removed from the raw time by past skips. */
    private static long phaseOffset;
    /** Forward skip remainder still being eased in. */
    private static double easeOffset;
    private static long lastNanos;

    private CloudClock() {}

    /** Returns the smoothed game time, in ticks. */
    public static long smooth(long raw) {
        long now = System.nanoTime();
        if (!initialized) {
            initialized = true;
            lastRaw = raw;
            lastNanos = now;
            phaseOffset = 0;
            easeOffset = 0.0;
            return raw;
        }
        // Capped at 0.25 s so that a stall cannot raise the skip threshold above 3750 ticks or
        // drain the ease in one step.
        double dt = Math.min((now - lastNanos) / 1e9, 0.25);
        lastNanos = now;

        long delta = raw - lastRaw;
        lastRaw = raw;
        // A change faster than the honest rate (with a floor) is a skip
        long abrupt = Math.max(MIN_ABRUPT_TICKS, (long) (dt * MAX_HONEST_RATE));
        if (Math.abs(delta) > abrupt) {
            // Rounds to the nearest day. A 30000-tick jump gives 1 lap with 6000 eased in, while
            // 18000 gives 1 lap and -6000, so a net 18000 is dropped at once.
            long laps = Math.round(delta / DAY_TICKS);
            long residue = delta - laps * (long) DAY_TICKS;
            phaseOffset += laps * (long) DAY_TICKS;
            if (residue >= 0) {
                easeOffset += residue;
            } else {
                // Adding a negative residue cancels the backward step. For example, a -5000 jump
                // leaves the output unchanged.
                phaseOffset += residue;
            }
        }
        // After one second, an ease of 6000 decays to 900. At 20 fps each step multiplies it by
        // about 0.91, and below half a tick it snaps to zero.
        if ((easeOffset *= Math.pow(DECAY_PER_SECOND, dt)) < 0.5) {
            easeOffset = 0.0;
        }
        return raw - phaseOffset - Math.round(easeOffset);
    }

    /**
     * lastRaw and lastNanos are left stale. The next smooth call overwrites them and returns raw
     * unchanged.
     */
    public static void reset() {
        initialized = false;
        phaseOffset = 0;
        easeOffset = 0.0;
    }
}
