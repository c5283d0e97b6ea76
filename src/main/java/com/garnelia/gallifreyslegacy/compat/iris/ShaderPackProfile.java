package com.garnelia.gallifreyslegacy.compat.iris;

import java.util.Locale;

/**
 * Renderer posture for a loaded Iris shader pack, keyed by the pack's file name.
 */
public enum ShaderPackProfile {
    /** A pack recognised as behaving normally. */
    STANDARD,

    /**
     * A pack recognised as depth-heavy; see {@link #depthHeavyTranslucent()}.
     */
    DEPTH_HEAVY,

    /**
     * Not recognised.
     */
    UNKNOWN;

    /** Tokens for packs treated as depth-heavy. */
    private static final String[] DEPTH_HEAVY_TOKENS = {"bliss"};

    /** Tokens for packs treated as standard. */
    private static final String[] KNOWN_STANDARD_TOKENS = {
            "bsl", "complementary", "sildur", "photon", "proton", "seus", "nostalgia",
            "solas", "kappa", "potato", "makeup", "astralex", "vanilla plus", "vanilla+",
            "super duper", "pastel", "insanity", "rethinking voxels", "pine", "spectrum",
            "mellow", "miniature", "simplicissimus", "trailer", "hysteria", "chocapic"
    };

    /**
     * Matches lower-cased substrings. Depth-heavy tokens are checked first, so a name containing
     * tokens from both lists is DEPTH_HEAVY. A token also matches inside longer words, e.g. "pine"
     * inside any name containing it. Example: "BSL_v8" becomes "bsl_v8", contains "bsl", so
     * STANDARD.
     */
    public static ShaderPackProfile fromPackName(String packName) {
        if (packName == null || packName.isBlank()) return UNKNOWN;
        // Locale.ROOT keeps lower-casing independent of the user's default locale, so tokens like
        // "insanity" still match under a Turkish locale.
        String lower = packName.toLowerCase(Locale.ROOT);
        for (String token : DEPTH_HEAVY_TOKENS) {
            if (lower.contains(token)) return DEPTH_HEAVY;
        }
        for (String token : KNOWN_STANDARD_TOKENS) {
            if (lower.contains(token)) return STANDARD;
        }
        return UNKNOWN;
    }

    /** True for packs flagged as depth-heavy. */
    public boolean depthHeavyTranslucent() {
        return this == DEPTH_HEAVY;
    }
}
