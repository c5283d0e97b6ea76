/*
 * Four throttle levels, each pairing a setting of 1 to 4 with an artron multiplier, a speed
 * multiplier and a lowercase label. Both lookups fall back to NORMAL on input they cannot match.
 */
package com.garnelia.gallifreyslegacy.flight;

public enum SpaceTimeThrottle {
    NORMAL(1, 1.0D, 1.0D, "normal"),
    FASTER(2, 1.5D, 1.35D, "faster"),
    RAPID(3, 2.0D, 1.75D, "rapid"),
    WARP(4, 3.0D, 2.25D, "warp");

    private final int setting;
    private final double artronMultiplier;
    private final double speedMultiplier;
    private final String label;

    SpaceTimeThrottle(int setting, double artronMultiplier, double speedMultiplier, String label) {
        this.setting = setting;
        this.artronMultiplier = artronMultiplier;
        this.speedMultiplier = speedMultiplier;
        this.label = label;
    }

    public int setting() {
        return setting;
    }

    public double artronMultiplier() {
        return artronMultiplier;
    }

    public double speedMultiplier() {
        return speedMultiplier;
    }

    public String label() {
        return label;
    }

    /**
     * Linear scan; any setting outside 1–4, such as 0 or 5, yields NORMAL.
     */
    public static SpaceTimeThrottle bySetting(int setting) {
        for (SpaceTimeThrottle t : values()) {
            if (t.setting == setting) {
                return t;
            }
        }
        return NORMAL;
    }

    /**
     * Matches a label case-insensitively or a bare digit, so " Rapid " and "3" both give RAPID.
     */
    public static SpaceTimeThrottle parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return NORMAL;
        }
        String s = raw.toLowerCase().trim();
        for (SpaceTimeThrottle t : values()) {
            if (t.label.equals(s) || String.valueOf(t.setting).equals(s)) {
                return t;
            }
        }
        // Catches numeric forms the string match misses, such as "+2" or "02", which parse to 2
        // and give FASTER.
        try {
            return bySetting(Integer.parseInt(s));
        } catch (NumberFormatException ignored) {
            return NORMAL;
        }
    }
}
