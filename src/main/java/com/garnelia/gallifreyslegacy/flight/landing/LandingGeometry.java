/*
 * Bounding-box arithmetic shared by the interior and corridor searches: clamping, squared distance
 * from a point to a box, testing which pieces contain a point, and counting the chunk columns a
 * box covers. Each method is pure and reads only its arguments.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

/** Shared bounding-box helpers for interior / corridor landing search. */
public final class LandingGeometry {
    private LandingGeometry() {}

    public static int clamp(int value, int min, int max) {
        return Mth.clamp(value, min, max);
    }

    /**
     * Per axis, the gap is zero when the coordinate lies inside the box's inclusive bounds;
     * otherwise it is the distance to the nearer face. For example, position (0,5,0) against box X
     * 3..6, Y 0..10, Z -2..2 gives 3² + 0 + 0 = 9.
     */
    public static double distSqrToBox(BlockPos pos, BoundingBox box) {
        int dx = 0;
        if (pos.getX() < box.minX()) {
            dx = box.minX() - pos.getX();
        } else if (pos.getX() > box.maxX()) {
            dx = pos.getX() - box.maxX();
        }
        int dy = 0;
        if (pos.getY() < box.minY()) {
            dy = box.minY() - pos.getY();
        } else if (pos.getY() > box.maxY()) {
            dy = pos.getY() - box.maxY();
        }
        int dz = 0;
        if (pos.getZ() < box.minZ()) {
            dz = box.minZ() - pos.getZ();
        } else if (pos.getZ() > box.maxZ()) {
            dz = pos.getZ() - box.maxZ();
        }
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Stops at the first piece whose box contains the position; false when the start has no
     * pieces.
     */
    public static boolean isInsideAnyPiece(BlockPos pos, StructureStart start) {
        for (StructurePiece piece : start.getPieces()) {
            if (piece.getBoundingBox().isInside(pos)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static StructurePiece findContainingPiece(BlockPos pos, StructureStart start) {
        StructurePiece best = null;
        int bestVolume = Integer.MAX_VALUE;
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox box = piece.getBoundingBox();
            if (!box.isInside(pos)) {
                continue;
            }
            int volume = box.getXSpan() * box.getYSpan() * box.getZSpan();
            if (volume < bestVolume) {
                bestVolume = volume;
                best = piece;
            }
        }
        return best;
    }

    /**
     * The right shift floors toward negative infinity, so negative coordinates map to the right
     * chunk. For example, X -1..16 spans chunks -1..1, which is 3 columns; the count is never
     * below 1.
     */
    public static int estimateChunkCount(BoundingBox box) {
        int minCx = box.minX() >> 4;
        int maxCx = box.maxX() >> 4;
        int minCz = box.minZ() >> 4;
        int maxCz = box.maxZ() >> 4;
        return Math.max(1, (maxCx - minCx + 1) * (maxCz - minCz + 1));
    }
}
