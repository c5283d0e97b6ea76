/*
 * Names the two flight control modes and turns a stored ordinal or typed text into one, falling
 * back to STABILISED for any out-of-range, blank or unknown input.
 */
package com.garnelia.gallifreyslegacy.flight;

import java.util.Locale;

/**
 * Flight control mode: stabilised or unstabilised.
 */
public enum FlightControlMode {
    STABILISED,
    UNSTABILISED;

    public static FlightControlMode byOrdinal(int ordinal) {
        FlightControlMode[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : STABILISED;
    }

    public static FlightControlMode parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return STABILISED;
        }
        // Case, outer spaces and hyphens are normalised first, so " Unstabilized " or "manual"
        // gives UNSTABILISED.
        String s = raw.toLowerCase(Locale.ROOT).trim().replace('-', '_');
        return switch (s) {
            case "unstabilised", "unstabilized", "manual" -> UNSTABILISED;
            default -> STABILISED;
        };
    }

    public String label() {
        return name().toLowerCase(Locale.ROOT);
    }
}
