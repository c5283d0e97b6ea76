/*
 * Finds the structure start behind a locate result by first asking TardisLandingSafety for the
 * start tied to the hint and the structure. If that start is missing or invalid, it takes the
 * start nearest the hint, but only when that start matches the requested structure. When neither
 * gives a valid start, the result is null.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the {@link StructureStart} for locate output, falling back to a nearby start
 * that matches the requested structure.
 */
public final class StructureStartResolver {
    private StructureStartResolver() {
    }

    @Nullable
    public static StructureStart resolve(ServerLevel level, BlockPos hint, Structure structure) {
        StructureStart start = TardisLandingSafety.resolveStructureStartForLocate(level, hint, structure);
        if (start != null && start.isValid()) {
            return start;
        }
        start = TardisLandingSafety.resolveStructureStartNear(level, hint);
        if (start != null && start.isValid() && TardisLandingSafety.structureStartMatches(level, start, structure)) {
            return start;
        }
        return null;
    }
}
