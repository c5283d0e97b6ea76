package com.garnelia.gallifreyslegacy.api.access;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/**
 * The three TARDIS access ranks, ordered so a role gate is a rank
 * comparison ({@code role.rank() >= PILOT.rank()}).
 *
 * @see IssuedKeyView
 */
public enum KeyRole implements net.minecraft.util.StringRepresentable {

    /** Lowest rank. */
    GUEST(0, "guest"),

    /** Middle rank. */
    PILOT(1, "pilot"),

    /** Highest rank. */
    MASTER(2, "master"),
    ;

    private final int rank;
    private final String id;

    /**
     * Ranks rise in declaration order from 0 to 2. atLeast compares these values, not the
     * ordinals.
     */
    KeyRole(int rank, String id) {
        this.rank = rank;
        this.id = id;
    }

    /** Numeric rank; higher = more power. */
    public int rank() {
        return rank;
    }

    /** {@code true} if this role is at least {@code required}. */
    public boolean atLeast(KeyRole required) {
        // For example, MASTER.atLeast(PILOT) is 2 >= 1, so it is true. A role is always at least
        // itself.
        return this.rank >= required.rank;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    /**
     * Parse a short id ({@code "guest"} / {@code "pilot"} / {@code "master"}, also
     * accepting the enum name case-insensitively) into a {@code KeyRole}. Returns {@code null} for
     * a null, empty or unknown id.
     */
    @Nullable
    public static KeyRole byName(String name) {
        // Null and "" are both rejected here, before any matching is attempted.
        if (name == null || name.isEmpty()) return null;
        for (KeyRole r : values()) {
            // The short id or the constant name matches, ignoring case, so "Pilot" and "PILOT"
            // both give PILOT.
            if (r.id.equalsIgnoreCase(name) || r.name().equalsIgnoreCase(name)) return r;
        }
        return null;
    }

    /** {@link #byName} with a fallback for unknown ids. */
    public static KeyRole byNameOr(String name, KeyRole fallback) {
        KeyRole r = byName(name);
        // The fallback is returned as given, so a null fallback makes this return null.
        return r != null ? r : fallback;
    }
}
