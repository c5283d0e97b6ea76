/*
 * Decides whether a landing needs a corridor-style volume search, and runs that search around a
 * hint position. needsCorridorSearch and isHintObstructed share the same obstruction test, which
 * looks at the hint column and its eight neighbours. The find overloads funnel into one method
 * with two modes: a locate-sync mode that loads the hint chunk and picks radii by structure kind,
 * and a default mode that loads a fixed 5x5 chunk square before searching. Both modes hand their
 * radii, a clamped Y window, a budget array and a chunk-load cap to
 * TardisLandingSafety.searchLandingVolume.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

/** Corridor structure detection and corridor landing volume search. */
public final class CorridorLandingSearch {
    /**
     * Radii and chunk-load cap for the default mode; locate-sync mode also uses these radii when
     * the structure is a corridor network.
     */
    private static final int QUICK_CORRIDOR_XZ_RADIUS = 12;
    private static final int QUICK_CORRIDOR_Y_RADIUS = 10;
    private static final int QUICK_CORRIDOR_MAX_CHUNK_LOADS = 20;

    /**
     * Smaller window for locate-sync searches outside corridor networks: 5 blocks each way and at
     * most 6 chunk loads.
     */
    private static final int LOCATE_SYNC_CORRIDOR_XZ = 5;
    private static final int LOCATE_SYNC_CORRIDOR_Y = 5;
    private static final int LOCATE_SYNC_CORRIDOR_MAX_CHUNKS = 6;
    private static final int LOCATE_SYNC_CORRIDOR_MAX_CHUNK_LOADS = 18;

    private CorridorLandingSearch() {}

    /**
     * A valid corridor-network start always needs the search. Otherwise the structure must be
     * mainly underground and the hint must also be obstructed; a null start only reaches the
     * underground check.
     */
    public static boolean needsCorridorSearch(ServerLevel level, BlockPos hint,
                                              @Nullable StructureStart start,
                                              @Nullable BoundingBox bounds) {
        if (start != null && start.isValid() && StructureHeuristics.isCorridorNetworkStructure(start)) {
            return true;
        }
        if (!StructureHeuristics.isPrimarilyUndergroundStructure(level, hint, bounds, start)) {
            return false;
        }
        return isLocateHintObstructed(level, hint);
    }

    /**
     * Convenience overloads: default mode with no piece constraint, and a chosen mode with no
     * piece constraint.
     */
    @Nullable
    public static TardisLandingSafety.LandingSpot find(ServerLevel level, BlockPos hint, ResourceLocation exteriorType,
                                   Direction preferredFacing, boolean preferredDiagonal) {
        return find(level, hint, exteriorType, preferredFacing, preferredDiagonal, false);
    }

    @Nullable
    public static TardisLandingSafety.LandingSpot find(ServerLevel level, BlockPos hint, ResourceLocation exteriorType,
                                   Direction preferredFacing, boolean preferredDiagonal,
                                   boolean locateSync) {
        return find(level, hint, exteriorType, preferredFacing, preferredDiagonal, locateSync, null);
    }

    @Nullable
    public static TardisLandingSafety.LandingSpot find(ServerLevel level, BlockPos hint, ResourceLocation exteriorType,
                                   Direction preferredFacing, boolean preferredDiagonal,
                                   boolean locateSync, @Nullable StructureStart constrainToPieces) {
        // Only a non-null, valid start that the heuristics class as a corridor network widens the
        // locate-sync window.
        boolean corridorNetwork = constrainToPieces != null && constrainToPieces.isValid()
                && StructureHeuristics.isCorridorNetworkStructure(constrainToPieces);
        if (locateSync) {
            // Loads the hint's chunk before the search starts.
            level.getChunkAt(hint);
            int[] budget = new int[]{0};
            int xz = corridorNetwork ? QUICK_CORRIDOR_XZ_RADIUS : LOCATE_SYNC_CORRIDOR_XZ;
            int yRad = corridorNetwork ? QUICK_CORRIDOR_Y_RADIUS : LOCATE_SYNC_CORRIDOR_Y;
            // Corridor networks get the 18-load cap; other structures get 6.
            int maxChunks = corridorNetwork ? LOCATE_SYNC_CORRIDOR_MAX_CHUNK_LOADS : LOCATE_SYNC_CORRIDOR_MAX_CHUNKS;
            // The Y window is clamped to the build range. For example, with hint Y -60, radius 5
            // and a minimum build height of -64, yMin is max(-64, -65) = -64 and yMax is -55.
            int yMin = Math.max(level.getMinBuildHeight(), hint.getY() - yRad);
            int yMax = Math.min(level.getMaxBuildHeight() - 1, hint.getY() + yRad);
            return TardisLandingSafety.searchLandingVolume(level, hint, exteriorType,
                    preferredFacing, preferredDiagonal, xz, yMin, yMax, budget,
                    maxChunks, true, true, null, constrainToPieces);
        }
        // Loads the 5x5 square of chunks centred on the hint's chunk, 25 in all, without any
        // budget, before the bounded search.
        ChunkPos center = new ChunkPos(hint);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level.getChunk(center.x + dx, center.z + dz);
            }
        }
        // This mode starts its counter at 1, whereas locate-sync mode starts at 0.
        int[] budget = new int[]{1};
        int yMin = Math.max(level.getMinBuildHeight(), hint.getY() - QUICK_CORRIDOR_Y_RADIUS);
        int yMax = Math.min(level.getMaxBuildHeight() - 1, hint.getY() + QUICK_CORRIDOR_Y_RADIUS);
        return TardisLandingSafety.searchLandingVolume(level, hint, exteriorType,
                preferredFacing, preferredDiagonal, QUICK_CORRIDOR_XZ_RADIUS, yMin, yMax, budget,
                QUICK_CORRIDOR_MAX_CHUNK_LOADS, false, true, null, constrainToPieces);
    }

    public static boolean isHintObstructed(ServerLevel level, BlockPos hint) {
        return isLocateHintObstructed(level, hint);
    }

    /**
     * Any of the three cells from the hint up to two blocks above being impassable counts as
     * obstructed at once.
     */
    private static boolean isLocateHintObstructed(ServerLevel level, BlockPos hint) {
        for (int yOff = 0; yOff <= 2; yOff++) {
            if (!TardisLandingSafety.cellPassablePublic(level, hint.above(yOff))) {
                return true;
            }
        }
        // Counts the eight horizontal neighbours whose cell and the cell above are both
        // impassable. Three or more means obstructed. A one-wide corridor running north-south
        // encloses 6 (both sides plus four diagonals), so it qualifies, while an open room scores
        // 0.
        int enclosed = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos side = hint.offset(dx, 0, dz);
                if (!TardisLandingSafety.cellPassablePublic(level, side)
                        && !TardisLandingSafety.cellPassablePublic(level, side.above())) {
                    enclosed++;
                }
            }
        }
        return enclosed >= 3;
    }
}
