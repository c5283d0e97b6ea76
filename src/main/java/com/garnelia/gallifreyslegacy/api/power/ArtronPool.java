/*
 * Enumerates the three Artron pools, each serialized by a lowercase id; TardisPowerApi switches
 * over them to pick a pool's level or maximum.
 */
package com.garnelia.gallifreyslegacy.api.power;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/**
 * Named Artron pool.
 */
public enum ArtronPool implements StringRepresentable {
    MAIN("main"),
    BUFFER("buffer"),
    EMERGENCY("emergency");

    private final String id;

    ArtronPool(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    @Nullable
    public static ArtronPool byName(String name) {
        // Matches the id or the constant name ignoring case, so "Buffer" and "BUFFER" both give
        // BUFFER; null, empty or unknown names yield null.
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (ArtronPool p : values()) {
            if (p.id.equalsIgnoreCase(name) || p.name().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }
}
