package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

/**
 * Budgeted chunk loading for landing search. Budget is a cap on chunk loads per search.
 */
public final class LandingChunkLoader {
    /**
     * Bounds used by budgetForStructure.
     */
    public static final int INTERIOR_SCAN_BUDGET_MIN = 64;
    public static final int INTERIOR_SCAN_BUDGET_MAX = 192;

    /** Max horizontal spread to hydrate around hint/piece during interior scans. */
    public static final int PIECE_LOAD_RADIUS_BLOCKS = 48;

    private LandingChunkLoader() {}

    /**
     * Minimum budget for callers without a structure.
     */
    public static int[] newBudget() {
        return new int[]{INTERIOR_SCAN_BUDGET_MIN};
    }

    public static int[] newBudget(@Nullable StructureStart start) {
        return new int[]{budgetForStructure(start)};
    }

    /**
     * A null or invalid start gets the minimum. Otherwise the piece count and box footprint, each
     * capped, are added to the minimum and clamped into the min..max range.
     */
    public static int budgetForStructure(@Nullable StructureStart start) {
        if (start == null || !start.isValid()) {
            return INTERIOR_SCAN_BUDGET_MIN;
        }
        int pieces = Math.min(start.getPieces().size(), 32);
        int bbChunks = Math.min(LandingGeometry.estimateChunkCount(start.getBoundingBox()), 48);
        int scaled = INTERIOR_SCAN_BUDGET_MIN + bbChunks + pieces;
        return Mth.clamp(scaled, INTERIOR_SCAN_BUDGET_MIN, INTERIOR_SCAN_BUDGET_MAX);
    }

    public static void loadNear(ServerLevel level, BoundingBox box, BlockPos hint,
                                int radiusBlocks, int[] budget) {
        // The load window is the box clipped to a square of radiusBlocks around the hint. If the
        // hint lies farther than that outside the box, the clip inverts on that axis.
        int minX = Math.max(box.minX(), hint.getX() - radiusBlocks);
        int maxX = Math.min(box.maxX(), hint.getX() + radiusBlocks);
        int minZ = Math.max(box.minZ(), hint.getZ() - radiusBlocks);
        int maxZ = Math.min(box.maxZ(), hint.getZ() + radiusBlocks);
        ChunkPos min = new ChunkPos(minX >> 4, minZ >> 4);
        ChunkPos max = new ChunkPos(maxX >> 4, maxZ >> 4);
        for (int cx = min.x; cx <= max.x; cx++) {
            for (int cz = min.z; cz <= max.z; cz++) {
                // Checked before every load. The same array is passed on and reused by later
                // calls, so an exhausted budget stops all of them.
                if (budget[0] <= 0) {
                    return;
                }
                TardisLandingSafety.loadChunkFeaturesBudgeted(level, cx, cz, budget);
            }
        }
    }

    public static void loadPiece(ServerLevel level, BoundingBox box, BlockPos hint, int[] budget) {
        loadNear(level, box, hint, PIECE_LOAD_RADIUS_BLOCKS, budget);
    }
}
