/*
 * Classifies a structure start as a corridor network, a fortress, a surface settlement or a deep
 * interior, by comparing its bounding boxes with a surface height, and uses that to decide whether
 * a landing should go inside the structure or on top of it. The recurring threshold is the band at
 * surface - 8: a box whose maxY is below it counts as underground. The tests build on each other:
 * settlements exclude fortresses, deep interiors exclude settlements and aquatic contexts, and
 * isPrimarilyUndergroundStructure, prefersInteriorLanding and refineForLocate check settlement
 * first, then interior. Passing a level enables looser rules outside the Overworld, while the
 * overloads without one pass null and skip those branches. Surface heights come from
 * TardisLandingSafety.surfaceY, and no state is kept between calls.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

/**
 * Surface vs interior structure classification and landing bias.
 */
public final class StructureHeuristics {
    private StructureHeuristics() {
    }

    public static boolean isNonOverworldStructureLevel(ServerLevel level) {
        // True for every dimension except the Overworld, so the Nether, the End and custom
        // dimensions all take the looser non-Overworld rules.
        return !Level.OVERWORLD.equals(level.dimension());
    }

    /** Same check as {@link #isNonOverworldStructureLevel}: End, Nether and custom dimensions. */
    public static boolean isAlternateDimensionStructureLevel(ServerLevel level) {
        return isNonOverworldStructureLevel(level);
    }

    /**
     * Detects tunnel / mine-network starts made of flat corridor pieces.
     * These must not be treated like large surface fortresses for landing bias.
     */
    public static boolean isCorridorNetworkStructure(StructureStart start) {
        if (start == null || !start.isValid()) {
            return false;
        }
        // Samples at most 32 pieces; a piece is corridor-like when it is at most 6 blocks tall and
        // at least 3 blocks long on its longer horizontal axis.
        int corridorLike = 0;
        int sampled = 0;
        for (StructurePiece piece : start.getPieces()) {
            if (sampled >= 32) {
                break;
            }
            sampled++;
            BoundingBox box = piece.getBoundingBox();
            int height = box.maxY() - box.minY() + 1;
            int spanXZ = Math.max(box.maxX() - box.minX(), box.maxZ() - box.minZ()) + 1;
            if (height <= 6 && spanXZ >= 3) {
                corridorLike++;
            }
        }
        // Needs two or more sampled pieces, and corridor-like pieces must number at least two and
        // at least half rounded up; e.g. 5 sampled needs 3, and 2 sampled needs both.
        return sampled >= 2 && corridorLike >= Math.max(2, (sampled + 1) / 2);
    }

    public static boolean isFortressStructure(StructureStart start, int surface) {
        return isFortressStructure(null, start, surface);
    }

    public static boolean isFortressStructure(@Nullable ServerLevel level, StructureStart start, int surface) {
        if (start == null || !start.isValid()) {
            return false;
        }
        // Corridor networks are ruled out first, so a long mine network with a big overall box
        // never counts as a fortress.
        if (isCorridorNetworkStructure(start)) {
            return false;
        }
        BoundingBox bounds = start.getBoundingBox();
        int height = bounds.maxY() - bounds.minY() + 1;
        int spanX = bounds.maxX() - bounds.minX() + 1;
        int spanZ = bounds.maxZ() - bounds.minZ() + 1;
        int horizontal = Math.max(spanX, spanZ);
        // Outside the Overworld, with a level given, the bar drops to 6 tall, 8 wide and 2 pieces,
        // and this returns true without checking for surface pieces.
        if (level != null && isNonOverworldStructureLevel(level)
                && height >= 6 && horizontal >= 8 && start.getPieces().size() >= 2) {
            return true;
        }
        if (height < 8 || horizontal < 12) {
            return false;
        }
        // Rejects flat, sprawling layouts; e.g. height 10 and width 40 gives 40 >= 40, so the
        // start is not a fortress.
        if (height <= 10 && horizontal >= height * 4) {
            return false;
        }
        // A start with fewer than three pieces qualifies only if it is at least 16 blocks tall.
        if (start.getPieces().size() < 3 && height < 16) {
            return false;
        }
        return hasSurfaceStructurePieces(start, surface);
    }

    public static boolean isSurfaceSettlement(StructureStart start, int surface) {
        return isSurfaceSettlement(null, start, surface);
    }

    public static boolean isSurfaceSettlement(@Nullable ServerLevel level, StructureStart start, int surface) {
        if (start == null || !start.isValid()) {
            return false;
        }
        // Fortresses are never settlements; this also means every later caller that checks
        // settlement first sees fortresses fall through to the interior tests.
        if (isFortressStructure(level, start, surface)) {
            return false;
        }
        // Outside the Overworld a settlement must be at most 12 tall and at least four times as
        // wide as it is tall; e.g. 10 tall needs a span of 40.
        if (level != null && isNonOverworldStructureLevel(level)) {
            int height = start.getBoundingBox().maxY() - start.getBoundingBox().minY() + 1;
            int horizontal = Math.max(start.getBoundingBox().getXSpan(), start.getBoundingBox().getZSpan());
            if (height > 12 || horizontal < height * 4) {
                return false;
            }
        }
        // At least one piece must reach the band, and fewer than three pieces may lie wholly below
        // it.
        return hasSurfaceStructurePieces(start, surface) && !hasDeepUndergroundPieces(start, surface);
    }

    public static boolean isDeepInteriorStructure(StructureStart start, int surface) {
        return isDeepInteriorStructure(null, start, surface);
    }

    public static boolean isDeepInteriorStructure(@Nullable ServerLevel level, StructureStart start, int surface) {
        if (start == null || !start.isValid()) {
            return false;
        }
        // Settlements are ruled out first, so a start is never both a settlement and a deep
        // interior.
        if (isSurfaceSettlement(level, start, surface)) {
            return false;
        }
        BoundingBox bounds = start.getBoundingBox();
        if (level != null) {
            // The centre is only used for the aquatic test: the halved sums give the box midpoint,
            // and Y is clamped to stay within the box.
            var structureCenter = new BlockPos(
                    (bounds.minX() + bounds.maxX()) >> 1,
                    Mth.clamp((bounds.minY() + bounds.maxY()) >> 1, bounds.minY(), bounds.maxY()),
                    (bounds.minZ() + bounds.maxZ()) >> 1);
            if (TardisLandingSafety.isAquaticLandingContext(level, structureCenter, null, bounds)) {
                return false;
            }
        }
        if (isFortressStructure(level, start, surface)) {
            return true;
        }
        // The whole structure lies below the band; e.g. surface 64 makes the band 56, so a box
        // with maxY 50 is deep.
        if (bounds.maxY() < surface - 8) {
            return true;
        }
        // The box starts below the band and its vertical midpoint is below it too; e.g. with the
        // band at 56, a box from 20 to 80 has midpoint 50, so it is deep.
        if (bounds.minY() < surface - 8 && (bounds.minY() + bounds.maxY()) / 2 < surface - 8) {
            return true;
        }
        // One piece lying fully below the band is enough here, although a settlement is only
        // disqualified by three such pieces.
        if (countDeepUndergroundPieces(start, surface) >= 1) {
            return true;
        }
        if (level != null && isNonOverworldStructureLevel(level)) {
            // Outside the Overworld, any remaining start measuring at least 4 blocks on every axis
            // counts as an interior.
            return bounds.getXSpan() >= 4 && bounds.getZSpan() >= 4 && bounds.getYSpan() >= 4;
        }
        return false;
    }

    public static boolean skipsSurfacePieceDeprioritization(@Nullable ServerLevel level, StructureStart start, int surface) {
        // True for fortresses, and outside the Overworld also for deep interiors; deep interiors
        // in the Overworld return false.
        return isFortressStructure(level, start, surface)
                || (level != null && isNonOverworldStructureLevel(level) && isDeepInteriorStructure(level, start, surface));
    }

    public static boolean usesFortressStyleAnchoring(@Nullable ServerLevel level, StructureStart start, int surface) {
        // Every start in a non-Overworld level takes this path when a level is given, so
        // nearestInteriorPieceAnchor then hands it to nearestStructurePieceAnchor.
        return isFortressStructure(level, start, surface)
                || (level != null && isNonOverworldStructureLevel(level));
    }

    public static boolean isAtSurfaceBand(ServerLevel level, BlockPos pos) {
        int surface = TardisLandingSafety.surfaceY(level, pos.getX(), pos.getZ());
        // The band covers the surface of the column and the 8 blocks below it, and everything
        // above that.
        return pos.getY() >= surface - 8;
    }

    /**
     * Detects vanilla locate results whose Y is snapped to a structure floor below the surface band
     * while the structure itself reaches the surface.
     */
    public static boolean isVanillaBogusStructureLocateY(
            BlockPos hint, BoundingBox bounds, int surface, @Nullable StructureStart start) {
        // Returns false as soon as the hint is already in the band, because no snapping can have
        // happened.
        if (hint.getY() >= surface - 8) {
            return false;
        }
        // If the whole structure is below the band, the low hint is genuine.
        if (bounds.maxY() < surface - 8) {
            return false;
        }
        // Only a hint at Y <= 0 or within two blocks above the box floor counts as snapped to the
        // floor.
        if (!isFloorSnappedLocate(hint, bounds)) {
            return false;
        }
        // With no usable start, only the overall shape of the box decides.
        if (start == null || !start.isValid()) {
            return isSurfacePrimaryStructure(bounds, surface);
        }
        if (hasDeepUndergroundPieces(start, surface)) {
            return false;
        }
        if (!hasSurfaceStructurePieces(start, surface)) {
            return false;
        }
        // A hint that lies inside an actual piece is a real interior spot, even when it is low.
        if (LandingGeometry.isInsideAnyPiece(hint, start)) {
            return false;
        }
        return true;
    }

    public static boolean isPrimarilyUndergroundStructure(ServerLevel level, BlockPos hint, @Nullable BoundingBox bounds) {
        return isPrimarilyUndergroundStructure(level, hint, bounds, null);
    }

    /**
     * True when the position lies below the surface band, i.e. the destination is underground.
     */
    public static boolean isSubsurfaceDestination(ServerLevel level, BlockPos pos) {
        // With no bounds and no start, this reduces to checking whether pos.getY() is below
        // surface - 8.
        return isPrimarilyUndergroundStructure(level, pos, null);
    }

    public static boolean isPrimarilyUndergroundStructure(
            ServerLevel level,
            BlockPos hint,
            @Nullable BoundingBox bounds,
            @Nullable StructureStart start) {
        // The surface is sampled at the hint's column, and the settlement verdict is checked
        // before the interior one, so a start that is a settlement is never reported as
        // underground.
        int surface = TardisLandingSafety.surfaceY(level, hint.getX(), hint.getZ());
        if (start != null && start.isValid() && isSurfaceSettlement(level, start, surface)) {
            return false;
        }
        if (start != null && start.isValid() && isDeepInteriorStructure(level, start, surface)) {
            return true;
        }
        if (bounds != null) {
            if (bounds.maxY() < surface - 8) {
                return true;
            }
            // Mostly above-band structures are surface targets even when the hint is low.
            if (isSurfacePrimaryStructure(bounds, surface)) {
                return false;
            }
            // A floor-snapped locate of a surface structure is treated as a surface target.
            if (isVanillaBogusStructureLocateY(hint, bounds, surface, start)) {
                return false;
            }
            // When both the structure and the hint reach the band, only a non-Overworld hint
            // inside the bounds counts as underground.
            if (bounds.maxY() >= surface - 8 && hint.getY() >= surface - 8) {
                if (isNonOverworldStructureLevel(level) && start != null && start.isValid() && bounds.isInside(hint)) {
                    return true;
                }
                return false;
            }
            // The structure reaches the band but the hint is below it, so the destination is
            // underground.
            if (bounds.maxY() >= surface - 8 && hint.getY() < surface - 8) {
                return true;
            }
            return hint.getY() < surface - 8;
        }
        return hint.getY() < surface - 8;
    }

    public static boolean prefersInteriorLanding(
            ServerLevel level,
            BlockPos hint,
            @Nullable BoundingBox bounds,
            @Nullable StructureStart start) {
        // Without a valid start and bounds there is nothing to land inside.
        if (start == null || !start.isValid() || bounds == null) {
            return false;
        }
        // Aquatic contexts never get an interior landing.
        if (TardisLandingSafety.isAquaticLandingContext(level, hint, null, bounds)) {
            return false;
        }
        int surface = TardisLandingSafety.surfaceY(level, hint.getX(), hint.getZ());
        // The checks run in order: settlement gives false, then deep interior, fortress and
        // corridor network give true, and only after that does the surface-primary shape give
        // false.
        if (isSurfaceSettlement(level, start, surface)) {
            return false;
        }
        if (isDeepInteriorStructure(level, start, surface)) {
            return true;
        }
        if (isFortressStructure(level, start, surface)) {
            return true;
        }
        // Corridor networks always land inside, even though they are never fortresses.
        if (isCorridorNetworkStructure(start)) {
            return true;
        }
        if (isSurfacePrimaryStructure(bounds, surface)) {
            return false;
        }
        if (bounds.maxY() < surface - 8) {
            return true;
        }
        // A hint below the band lands inside unless it is a floor-snapped locate of a surface
        // structure.
        if (hint.getY() < surface - 8) {
            if (isVanillaBogusStructureLocateY(hint, bounds, surface, start)) {
                return false;
            }
            return true;
        }
        // A hint at or above the band lands inside only when it lies within the overall bounds and
        // is not a bogus floor-snapped locate.
        return isInsideBounds(hint, bounds) && !isVanillaBogusStructureLocateY(hint, bounds, surface, start);
    }

    /**
     * Maps a vanilla locate result to a landing hint inside the structure.
     */
    public static BlockPos refineForLocate(
            ServerLevel level,
            BlockPos locateHit,
            @Nullable Holder<Structure> structure,
            StructureStart start) {
        if (start == null || !start.isValid()) {
            return locateHit;
        }
        BoundingBox box = start.getBoundingBox();
        // Clamps the hit into the start's box on every axis, and measures the surface again at the
        // clamped column.
        int x = Mth.clamp(locateHit.getX(), box.minX(), box.maxX());
        int z = Mth.clamp(locateHit.getZ(), box.minZ(), box.maxZ());
        int y = Mth.clamp(locateHit.getY(), box.minY(), box.maxY());
        int surface = TardisLandingSafety.surfaceY(level, x, z);
        if (isSurfaceSettlement(level, start, surface)) {
            // Settlements land one block above the surface, regardless of the located Y.
            return new BlockPos(x, surface + 1, z);
        }
        if (isDeepInteriorStructure(level, start, surface)
                || isPrimarilyUndergroundStructure(level, locateHit, box, start)) {
            // Fortress-style anchoring takes a piece centre near the hit; otherwise pieces below
            // the band are preferred.
            BlockPos pieceAnchor = usesFortressStyleAnchoring(level, start, surface)
                    ? nearestStructurePieceAnchor(start, locateHit)
                    : nearestInteriorPieceAnchor(level, start, locateHit);
            if (pieceAnchor != null) {
                return pieceAnchor;
            }
            // With no piece anchor, a Y that is still within the band is replaced by the box's
            // mid-height; e.g. a box from 10 to 70 gives 40.
            if (y > surface - 8) {
                y = Mth.clamp((box.minY() + box.maxY()) / 2, box.minY(), box.maxY());
            }
        } else if (!TardisLandingSafety.isAquaticLandingContext(level, new BlockPos(x, y, z), structure, box)) {
            y = surface + 1;
        }
        return new BlockPos(x, y, z);
    }

    @Nullable
    public static BlockPos nearestStructurePieceAnchor(StructureStart start, BlockPos hint) {
        // Picks the piece whose box has the smallest squared distance to the hint; on a tie the
        // earlier piece wins, and an empty piece list gives null.
        StructurePiece nearest = null;
        double bestDist = Double.MAX_VALUE;
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox box = piece.getBoundingBox();
            double dist = LandingGeometry.distSqrToBox(hint, box);
            if (dist < bestDist) {
                bestDist = dist;
                nearest = piece;
            }
        }
        if (nearest == null) {
            return null;
        }
        BoundingBox box = nearest.getBoundingBox();
        // The anchor takes the piece's X/Z centre by integer division and the hint's Y clamped
        // into the piece.
        return new BlockPos(
                (box.minX() + box.maxX()) / 2,
                Mth.clamp(hint.getY(), box.minY(), box.maxY()),
                (box.minZ() + box.maxZ()) / 2);
    }

    @Nullable
    public static BlockPos nearestInteriorPieceAnchor(ServerLevel level, StructureStart start, BlockPos hint) {
        // Fortress-style starts, including every non-Overworld start when a level is given, skip
        // the underground-piece scoring.
        if (usesFortressStyleAnchoring(level, start, TardisLandingSafety.surfaceY(level, hint.getX(), hint.getZ()))) {
            return nearestStructurePieceAnchor(start, hint);
        }
        int surface = TardisLandingSafety.surfaceY(level, hint.getX(), hint.getZ());
        StructurePiece best = null;
        double bestScore = Double.MAX_VALUE;
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox box = piece.getBoundingBox();
            // Each piece is judged against the surface at its own centre column, not at the hint's
            // column.
            int pieceSurface = TardisLandingSafety.surfaceY(level, (box.minX() + box.maxX()) / 2, (box.minZ() + box.maxZ()) / 2);
            // The first pass keeps only pieces that lie wholly below their own band.
            if (box.maxY() >= pieceSurface - 8) {
                continue;
            }
            double score = LandingGeometry.distSqrToBox(hint, box);
            if (score < bestScore) {
                bestScore = score;
                best = piece;
            }
        }
        if (best == null) {
            for (StructurePiece piece : start.getPieces()) {
                BoundingBox box = piece.getBoundingBox();
                int midY = (box.minY() + box.maxY()) / 2;
                // The fallback pass adds 4096 per block that a piece's midpoint sits above the
                // hint column's band; e.g. 2 blocks adds 8192, about the same as 90 blocks of
                // distance.
                double score = LandingGeometry.distSqrToBox(hint, box) + Math.max(0, midY - (surface - 8)) * 4096.0;
                if (score < bestScore) {
                    bestScore = score;
                    best = piece;
                }
            }
        }
        if (best == null) {
            // Used when neither pass picked a piece.
            return nearestStructurePieceAnchor(start, hint);
        }
        BoundingBox box = best.getBoundingBox();
        // Unlike nearestStructurePieceAnchor, this keeps the hint's X/Z clamped into the piece and
        // uses the piece's mid-height for Y.
        return new BlockPos(
                Mth.clamp(hint.getX(), box.minX(), box.maxX()),
                (box.minY() + box.maxY()) / 2,
                Mth.clamp(hint.getZ(), box.minZ(), box.maxZ()));
    }

    /**
     * Surface-primary means at least half of the box's height lies at or above surface - 8, unless
     * the box is tall and narrow.
     */
    public static boolean isSurfacePrimaryStructure(BoundingBox bounds, int surface) {
        if (bounds.maxY() < surface - 8) {
            return false;
        }
        // E.g. surface 64 and a box from 40 to 80: bandFloor is 56, spanAboveBand is 25 and
        // totalHeight is 41, so 50 >= 41 qualifies.
        int bandFloor = Math.max(bounds.minY(), surface - 8);
        int spanAboveBand = bounds.maxY() - bandFloor + 1;
        int totalHeight = bounds.maxY() - bounds.minY() + 1;
        // Boxes at least 16 tall that are at least half as tall as they are wide count as towers,
        // not surface-primary; e.g. 41 tall and 60 wide gives 82 >= 60, so the result is false.
        if (totalHeight >= 16 && spanAboveBand * 2 >= totalHeight) {
            int horizontal = Math.max(bounds.maxX() - bounds.minX(), bounds.maxZ() - bounds.minZ()) + 1;
            if (totalHeight * 2 >= horizontal) {
                return false;
            }
        }
        return spanAboveBand * 2 >= totalHeight;
    }

    private static boolean isFloorSnappedLocate(BlockPos hint, BoundingBox bounds) {
        // Y <= 0 also counts, as well as any Y within two blocks above the box floor.
        return hint.getY() <= 0 || hint.getY() <= bounds.minY() + 2;
    }

    private static boolean hasSurfaceStructurePieces(StructureStart start, int surface) {
        for (StructurePiece piece : start.getPieces()) {
            if (piece.getBoundingBox().maxY() >= surface - 8) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasDeepUndergroundPieces(StructureStart start, int surface) {
        // Three or more wholly underground pieces count as a deep underground section.
        return countDeepUndergroundPieces(start, surface) >= 3;
    }

    private static int countDeepUndergroundPieces(StructureStart start, int surface) {
        int deep = 0;
        for (StructurePiece piece : start.getPieces()) {
            if (piece.getBoundingBox().maxY() < surface - 8) {
                deep++;
            }
        }
        return deep;
    }

    private static boolean isInsideBounds(BlockPos pos, BoundingBox box) {
        // All bounds are inclusive on every axis.
        return pos.getX() >= box.minX() && pos.getX() <= box.maxX()
                && pos.getY() >= box.minY() && pos.getY() <= box.maxY()
                && pos.getZ() >= box.minZ() && pos.getZ() <= box.maxZ();
    }
}
