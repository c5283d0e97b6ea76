/*
 * Immutable bundle describing one arrival: the vanilla hint position, the chosen anchor, the
 * optional structure start and bounds, and the landing mode.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

public record ArrivalContext(
        BlockPos vanillaHint,
        BlockPos anchor,
        @Nullable StructureStart start,
        @Nullable BoundingBox bounds,
        LandingMode mode) {

    /**
     * These hand-written accessors return the same components as the generated ones and only add
     * the nullable annotation.
     */
    public @Nullable StructureStart start() {
        return start;
    }

    public @Nullable BoundingBox bounds() {
        return bounds;
    }
}
