/*
 * Chooses where a rematerialising exterior comes to rest near a destination, or returns null when
 * no candidate is accepted. It tries the planned spot first and returns the first candidate the
 * landing-safety helpers accept. The destination is judged once as aquatic or not and as deep
 * inside a structure or not. The aquatic flag goes to every attempt, and the deep flag picks the
 * branch. A deep destination is only tried at its own column or a few blocks above and below it,
 * and never falls back to the surface. Other destinations step from rotations at the spot itself
 * out to a chunk-budgeted surface search around a column.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

/**
 * Landing placement for rematerialisation, trying the planned landing spot first.
 */
public final class RematerialiseLanding {

    /**
     * How many blocks above and below the destination the deep branch tries: dy runs from -4 up to
     * 4 and skips zero, so eight heights are tried, lowest first.
     */
    private static final int NUDGE_RADIUS = 4;
    /**
     * Budget handed to the final surface search, checked against the count held in chunkLoads.
     */
    private static final int MAX_CHUNK_LOADS = 9;

    private RematerialiseLanding() {
    }

    public static @Nullable TardisLandingSafety.LandingSpot resolve(
            ServerLevel level,
            BlockPos dest,
            ResourceLocation exteriorType,
            Direction facing,
            boolean diagonal,
            int plannedPerpStep,
            int plannedDepthStep) {
        // Loads the destination chunk before any block reads; chunkLoads starts at one to count
        // this load, and the one-element array lets the final search read and update the same
        // count.
        level.getChunkAt(dest);
        int[] chunkLoads = new int[]{1};
        boolean aquatic = TardisLandingSafety.isAquaticLandingContext(level, dest, null, null);
        StructureStart start = TardisLandingSafety.resolveStructureStartNear(level, dest);
        int surfaceY = TardisLandingSafety.surfaceY(level, dest.getX(), dest.getZ());
        // True when a valid nearby start is judged deep interior, or when the destination is
        // judged primarily underground; the second test still runs, with a null box, when there is
        // no valid start.
        boolean structureDeep = (start != null && start.isValid()
                && StructureHeuristics.isDeepInteriorStructure(level, start, surfaceY))
                || StructureHeuristics.isPrimarilyUndergroundStructure(level, dest,
                start != null && start.isValid() ? start.getBoundingBox() : null, start);

        TardisLandingSafety.LandingSpot planned = TardisLandingSafety.tryPlannedLandingAt(
                level, dest, exteriorType, facing, diagonal,
                aquatic, structureDeep, plannedPerpStep, plannedDepthStep);
        if (planned != null) {
            return planned;
        }

        // Deep destinations stay inside the structure: each try below needs a structure floor
        // under the rest position, and the branch returns null rather than searching for any
        // surface.
        if (structureDeep) {
            BlockPos rest = TardisExteriorShapes.landingRestPos(level, dest);
            if (StructureFloorProbe.isStructureFloor(level, rest)) {
                TardisLandingSafety.LandingSpot atDest = TardisLandingSafety.optimizeRotationAt(
                        level, dest, exteriorType, facing, diagonal, true, aquatic);
                if (atDest != null) {
                    return atDest;
                }
            }
            // Nudged heights must pass both the structure-floor and the flat-floor checks, a
            // stricter test than the one applied at the destination itself.
            for (int dy = -NUDGE_RADIUS; dy <= NUDGE_RADIUS; dy++) {
                if (dy == 0) {
                    continue;
                }
                BlockPos tryPos = dest.offset(0, dy, 0);
                BlockPos tryRest = TardisExteriorShapes.landingRestPos(level, tryPos);
                if (StructureFloorProbe.isStructureFloor(level, tryRest)
                        && StructureFloorProbe.isFlatFloor(level, tryRest)) {
                    TardisLandingSafety.LandingSpot nudged = TardisLandingSafety.optimizeRotationAt(
                            level, tryPos, exteriorType, facing, diagonal, true, aquatic);
                    if (nudged != null) {
                        return nudged;
                    }
                }
            }
            if (StructureFloorProbe.isStructureFloor(level, rest)) {
                return TardisLandingSafety.optimizeRotationAt(
                        level, dest, exteriorType, facing, diagonal, true, aquatic);
            }
            return null;
        }

        BlockPos rest = TardisExteriorShapes.landingRestPos(level, dest);

        TardisLandingSafety.LandingSpot preferred = TardisLandingSafety.tryPreferredRotationAt(
                level, dest, exteriorType, facing, diagonal, aquatic);
        if (preferred != null) {
            return preferred;
        }

        // Tried at the rest position with 1 and then 0 as the sixth argument, before moving out to
        // a column search.
        TardisLandingSafety.LandingSpot picked = TardisLandingSafety.pickBestFacingAt(
                level, rest, exteriorType, facing, diagonal,
                1, false, aquatic);
        if (picked != null) {
            return picked;
        }

        picked = TardisLandingSafety.pickBestFacingAt(
                level, rest, exteriorType, facing, diagonal,
                0, false, aquatic);
        if (picked != null) {
            return picked;
        }

        // Aquatic destinations keep their exact position as the column; all others are shifted to
        // the surface column hint.
        BlockPos column = aquatic ? dest : TardisLandingSafety.surfaceColumnHint(level, dest);
        picked = TardisLandingSafety.tryColumnLanding(level, column, exteriorType, facing, diagonal,
                1, false, aquatic);
        if (picked != null) {
            return picked;
        }

        // Last resort, searching around the column with 4 as the distance argument and limited by
        // chunkLoads against MAX_CHUNK_LOADS; it may still return null.
        return TardisLandingSafety.findSurfaceNearWithBudget(level, column, exteriorType, facing, diagonal,
                4, null, chunkLoads, MAX_CHUNK_LOADS, aquatic);
    }
}
