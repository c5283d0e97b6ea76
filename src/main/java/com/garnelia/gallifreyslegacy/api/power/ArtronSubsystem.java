/*
 * Enumerates Artron consumers, each carrying a priority, a critical flag and a lowercase
 * serialized id, with byName parsing the id or constant name without regard to case.
 * TardisPowerApi passes FLIGHT, AUX and CHRONOLOGY to PowerBus draws for flight debits, bought
 * capacity tiers and negative deltas.
 */
package com.garnelia.gallifreyslegacy.api.power;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/**
 * Artron consumers, each with a priority and a critical flag.
 */
public enum ArtronSubsystem implements StringRepresentable {
    /**
     * Priorities run 0 through 7 in declaration order; only FLIGHT and LIFE_SUPPORT are marked
     * critical.
     */
    FLIGHT(0, true, "flight"),
    CHRONOLOGY(1, false, "chronology"),
    LIFE_SUPPORT(2, true, "life_support"),
    DOORS(3, false, "doors"),
    CHAMELEON(4, false, "chameleon"),
    AUX(5, false, "aux"),
    CLOAK(6, false, "cloak"),
    ANTIGRAV(7, false, "antigrav");

    private final int priority;
    private final boolean critical;
    private final String id;

    ArtronSubsystem(int priority, boolean critical, String id) {
        this.priority = priority;
        this.critical = critical;
        this.id = id;
    }

    public int priority() {
        return priority;
    }

    public boolean critical() {
        return critical;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    @Nullable
    public static ArtronSubsystem byName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (ArtronSubsystem s : values()) {
            if (s.id.equalsIgnoreCase(name) || s.name().equalsIgnoreCase(name)) {
                return s;
            }
        }
        return null;
    }
}
