package com.garnelia.gallifreyslegacy.api;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A dimension-qualified location with optional TARDIS-form metadata.
 *
 * <p>The two-arg factory leaves the form unresolved ({@code facing = -1}).
 */
public record WorldLocation(
        @Nullable ResourceKey<Level> dimension,
        @Nullable BlockPos pos,
        /** TARDIS-form facing, or {@code -1} when not resolved. */
        int facing,
        boolean diagonal,
        int perpStep,
        int depthStep) {

    /** Coordinates-only location, form unresolved. */
    public static WorldLocation of(@Nullable ResourceKey<Level> dimension, @Nullable BlockPos pos) {
        // A facing of -1 marks the form as unresolved. diagonal is false, and perpStep and
        // depthStep are 0.
        return new WorldLocation(dimension, pos, -1, false, 0, 0);
    }

    /** Coordinates + form (facing + diagonal). */
    public static WorldLocation of(@Nullable ResourceKey<Level> dimension, @Nullable BlockPos pos,
                                   int facing, boolean diagonal) {
        // perpStep and depthStep are fixed at 0. Use the canonical constructor to carry nonzero
        // steps.
        return new WorldLocation(dimension, pos, facing, diagonal, 0, 0);
    }

    /**
     * Only dimension and pos are checked. A location with facing -1 still counts as complete.
     */
    public boolean isComplete() { return dimension != null && pos != null; }
}
