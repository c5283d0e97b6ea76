/*
 * Finds a landing spot inside a structure by working through its pieces, each limited to a fixed
 * count, ring radius and height span. Pieces are ordered by distance to the hint, and in deep
 * structures pieces near the surface are pushed back. Each piece is walked in square rings outward
 * from the hint's clamped position, and each column is probed up and down for an accepted floor
 * that passes the interior safety check. Candidates are ranked by a shared score, and a
 * good-enough spot ends the search early. When no piece yields a spot, one anchor retry on the
 * hint's own piece runs, then the interior fallback.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

/**
 * Deep-interior / dungeon landing scan.
 *
 * <p>Ranks structure pieces by distance to hint, probes columns within each box, and uses full
 * interior collision + floor gates. Piece and ring counts are bounded.</p>
 */
public final class InteriorLandingSearch {
    /**
     * Caps: pieces scanned per search, ring radius per piece, rings done before an early exit is
     * allowed, and half-height of the column probe.
     */
    private static final int MAX_PIECES = 24;
    private static final int MAX_RING = 32;
    private static final int EARLY_RING = 4;
    private static final int MAX_Y_SPAN = 24;
    /**
     * PAD_SCORE_WEIGHT scales the pad-uniformity reward in score; PAD_EARLY_EXIT_MIN is the pad
     * score a spot needs to stop the search early.
     */
    private static final double PAD_SCORE_WEIGHT = 280.0;
    private static final int PAD_EARLY_EXIT_MIN = 80;

    private InteriorLandingSearch() {}

    @Nullable
    public static TardisLandingSafety.LandingSpot find(ServerLevel level, BlockPos hint, StructureStart start,
                                   ResourceLocation exteriorType, Direction preferredFacing,
                                   boolean preferredDiagonal) {
        // Chunk preparation has to come first, because the scans below read blocks around the
        // hint.
        TardisLandingSafety.prepareInteriorSearchChunks(level, hint);

        TardisLandingSafety.LandingSpot spot = scanPieces(level, hint, start, exteriorType, preferredFacing, preferredDiagonal);
        if (spot != null) {
            return spot;
        }

        return quickAnchorRetry(level, hint, start, exteriorType, preferredFacing, preferredDiagonal);
    }

    @Nullable
    private static TardisLandingSafety.LandingSpot scanPieces(ServerLevel level, BlockPos hint, StructureStart start,
                                            ResourceLocation exteriorType, Direction preferredFacing,
                                            boolean preferredDiagonal) {
        // Copies the pieces into a new list so sorting does not change the start's own piece list.
        List<StructurePiece> pieces = new ArrayList<>(start.getPieces());
        int surfaceY = TardisLandingSafety.surfaceY(level, hint.getX(), hint.getZ());
        boolean deepInterior = StructureHeuristics.skipsSurfacePieceDeprioritization(level, start, surfaceY);
        // Sort key is squared distance from the hint to the piece box. In deep-interior
        // structures, a piece whose top is at least as high as 8 blocks under the surface at its
        // centre column gets 1,000,000 added. For example, a piece topping out at Y 60 under a
        // surface at 64 is penalised and sorts after buried pieces.
        pieces.sort(Comparator.comparingDouble(p -> {
            double dist = LandingGeometry.distSqrToBox(hint, p.getBoundingBox());
            if (deepInterior) {
                BoundingBox box = p.getBoundingBox();
                int pieceTopY = box.maxY();
                int pieceSurfaceY = TardisLandingSafety.surfaceY(level,
                        (box.minX() + box.maxX()) / 2,
                        (box.minZ() + box.maxZ()) / 2);
                if (pieceTopY >= pieceSurfaceY - 8) {
                    dist += 1_000_000.0;
                }
            }
            return dist;
        }));

        // One chunk budget, sized from the structure, is shared by all pieces, so later pieces may
        // get no loads once it runs out.
        int[] chunkBudget = LandingChunkLoader.newBudget(start);
        TardisLandingSafety.LandingSpot best = null;
        double bestScore = Double.MAX_VALUE;
        int scanned = 0;

        for (StructurePiece piece : pieces) {
            if (scanned >= MAX_PIECES) {
                break;
            }
            // Stops at the first piece whose box is more than 192 blocks away (squared distance
            // 36864). This check uses raw distance, without the sort penalty.
            if (LandingGeometry.distSqrToBox(hint, piece.getBoundingBox()) > 192.0 * 192.0) {
                break;
            }
            scanned++;
            LandingChunkLoader.loadPiece(level, piece.getBoundingBox(), hint, chunkBudget);

            TardisLandingSafety.LandingSpot candidate = scanPiece(level, hint, start, piece, exteriorType,
                    preferredFacing, preferredDiagonal);
            if (candidate == null) {
                continue;
            }

            double score = score(candidate, hint, level, exteriorType);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
            // The good-enough test runs on the current candidate, but the method returns best, the
            // lowest score seen so far.
            if (isGoodEnoughSpot(candidate, score, hint, level, exteriorType)) {
                return best;
            }
        }
        return best;
    }

    @Nullable
    private static TardisLandingSafety.LandingSpot scanPiece(ServerLevel level, BlockPos hint, StructureStart start,
                                         StructurePiece piece, ResourceLocation exteriorType,
                                         Direction preferredFacing, boolean preferredDiagonal) {
        BoundingBox box = piece.getBoundingBox();
        // The start is the hint clamped into the box footprint, so a hint outside the box begins
        // at its nearest edge column.
        int cx = LandingGeometry.clamp(hint.getX(), box.minX(), box.maxX());
        int cz = LandingGeometry.clamp(hint.getZ(), box.minZ(), box.maxZ());
        // The ring limit is the greatest distance from the start to any box edge, capped at 32.
        // For example, box X 0..20 with hint X 5 gives distances 5 and 15; if Z is narrower, the
        // limit is 15.
        int maxRing = Math.min(Math.max(
                Math.max(cx - box.minX(), box.maxX() - cx),
                Math.max(cz - box.minZ(), box.maxZ() - cz)),
                MAX_RING);
        TardisLandingSafety.LandingSpot best = null;
        double bestScore = Double.MAX_VALUE;

        for (int r = 0; r <= maxRing; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // On ring r, only cells on the ring's border are visited; inner cells were
                    // covered by earlier rings.
                    if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    int x = cx + dx;
                    int z = cz + dz;
                    // Rings can reach past the box on the near side, so those columns are skipped.
                    if (x < box.minX() || x > box.maxX() || z < box.minZ() || z > box.maxZ()) {
                        continue;
                    }
                    TardisLandingSafety.LandingSpot candidate = probeColumn(level, x, z, hint, start,
                            box.minY(), box.maxY(), exteriorType, preferredFacing,
                            preferredDiagonal, piece);
                    if (candidate != null) {
                        double score = score(candidate, hint, level, exteriorType);
                        if (score < bestScore) {
                            bestScore = score;
                            best = candidate;
                        }
                    }
                }
            }
            // Early exit only from ring 4 outward, so the nearest rings are always compared first.
            if (best != null && r >= EARLY_RING && isGoodEnoughSpot(best, bestScore, hint, level, exteriorType)) {
                return best;
            }
        }
        return best;
    }

    /**
     * Probe one column: only accepted floors inside the piece, then full interior gates.
     */
    @Nullable
    private static TardisLandingSafety.LandingSpot probeColumn(ServerLevel level, int x, int z, BlockPos hint,
                                           StructureStart start, int minY, int maxY,
                                           ResourceLocation exteriorType, Direction preferredFacing,
                                           boolean preferredDiagonal, StructurePiece piece) {
        // At the surface band, the probe starts at the piece's mid-height. Otherwise it starts at
        // the hint Y clamped into the piece's Y range.
        int anchorY = StructureHeuristics.isAtSurfaceBand(level, hint)
                ? (minY + maxY) / 2
                : LandingGeometry.clamp(hint.getY(), minY, maxY);
        // Span is the greater distance to either Y bound, capped at 24. For example, anchor 10
        // with range 4..30 gives min(max(6, 20), 24) = 20.
        int span = Math.min(Math.max(anchorY - minY, maxY - anchorY), MAX_Y_SPAN);

        for (int dy = 0; dy <= span; dy++) {
            // Heights are tried in the order anchor, +1, -1, +2, -2, and so on. Heights outside
            // the piece are skipped, so the first spot returned is the accepted floor nearest the
            // anchor height.
            for (int sign : dy == 0 ? new int[]{0} : new int[]{1, -1}) {
                if (dy == 0 && sign != 0) {
                    continue;
                }
                int y = anchorY + sign * dy;
                if (y < minY || y > maxY) {
                    continue;
                }
                // The probed position is first turned into a rest position, and the floor check
                // and rotation pick both use that position.
                BlockPos restPos = TardisExteriorShapes.landingRestPos(level, new BlockPos(x, y, z));
                if (!StructureFloorProbe.acceptsInteriorFloor(level, restPos, start, piece)) {
                    continue;
                }
                TardisLandingSafety.LandingSpot spot = TardisLandingSafety.pickRotationForLocate(level, restPos, exteriorType,
                        preferredFacing, preferredDiagonal);
                if (spot != null && TardisLandingSafety.isInteriorLocateSafe(level, spot.pos(), exteriorType,
                        spot.facing(), spot.diagonal(), spot.grid())) {
                    return spot;
                }
            }
        }
        return null;
    }

    @Nullable
    private static TardisLandingSafety.LandingSpot quickAnchorRetry(ServerLevel level, BlockPos hint, StructureStart start,
                                                  ResourceLocation exteriorType, Direction preferredFacing,
                                                  boolean preferredDiagonal) {
        // Uses the smallest piece that contains the hint; if none contains it, the first piece is
        // used. A start with no pieces goes straight to the fallback.
        StructurePiece piece = LandingGeometry.findContainingPiece(hint, start);
        if (piece == null && !start.getPieces().isEmpty()) {
            piece = start.getPieces().iterator().next();
        }
        if (piece == null) {
            return TardisLandingSafety.interiorLandingFallback(level, hint, start, exteriorType,
                    preferredFacing, preferredDiagonal);
        }
        // A fresh budget is used because the scan's budget may already be spent.
        int[] chunkBudget = LandingChunkLoader.newBudget(start);
        LandingChunkLoader.loadPiece(level, piece.getBoundingBox(), hint, chunkBudget);
        BoundingBox box = piece.getBoundingBox();
        int y = StructureHeuristics.isAtSurfaceBand(level, hint)
                ? (box.minY() + box.maxY()) / 2
                : LandingGeometry.clamp(hint.getY(), box.minY(), box.maxY());
        // A single anchor is built with the same height rule as probeColumn and the hint clamped
        // into the box, then tried with the same floor and safety gates.
        BlockPos anchor = new BlockPos(
                LandingGeometry.clamp(hint.getX(), box.minX(), box.maxX()),
                y,
                LandingGeometry.clamp(hint.getZ(), box.minZ(), box.maxZ()));
        BlockPos restPos = TardisExteriorShapes.landingRestPos(level, anchor);
        if (StructureFloorProbe.acceptsInteriorFloor(level, restPos, start, piece)) {
            TardisLandingSafety.LandingSpot spot = TardisLandingSafety.pickRotationForLocate(level, restPos, exteriorType,
                    preferredFacing, preferredDiagonal);
            if (spot != null && TardisLandingSafety.isInteriorLocateSafe(level, spot.pos(), exteriorType,
                    spot.facing(), spot.diagonal(), spot.grid())) {
                return spot;
            }
        }
        return TardisLandingSafety.interiorLandingFallback(level, hint, start, exteriorType,
                preferredFacing, preferredDiagonal);
    }

    /**
     * Lower is better. Starting from the subsurface score, it subtracts doorway clearance x120,
     * pad uniformity x280, ceiling clearance x40 and forward openness x2. Large penalties follow
     * for no clearance (+5000), pad under 25 (+8000) and no ceiling room (+12000). For example,
     * clearance 0, pad 30 and ceiling 2 give -8400 - 80 + 5000 = -3480 on top of the base, before
     * the openness term.
     */
    private static double score(TardisLandingSafety.LandingSpot candidate, BlockPos hint, ServerLevel level,
                                ResourceLocation exteriorType) {
        double score = TardisLandingSafety.subsurfaceCandidateScorePublic(candidate, hint, level);
        int clearance = TardisLandingSafety.doorwayClearancePublic(level, candidate.pos(), exteriorType,
                candidate.facing(), candidate.diagonal(), true);
        int pad = TardisLandingSafety.landingPadUniformityScorePublic(level, candidate, exteriorType);
        int ceilingClear = TardisLandingSafety.shellCeilingClearancePublic(level, candidate, exteriorType);
        score -= clearance * 120.0;
        score -= pad * PAD_SCORE_WEIGHT;
        score -= ceilingClear * 40.0;
        score -= TardisLandingSafety.forwardApproachOpennessPublic(level, candidate.pos(), exteriorType,
                candidate.facing(), candidate.diagonal()) * 2.0;
        if (clearance < 1) {
            score += 5000;
        }
        if (pad < 25) {
            score += 8000;
        }
        if (ceilingClear < 1) {
            score += 12000;
        }
        return score;
    }

    /**
     * Recomputes clearance and pad rather than reading them from score. A spot qualifies only with
     * a score of at most 96, a doorway clearance of at least 1, and a pad score of at least 80.
     */
    private static boolean isGoodEnoughSpot(TardisLandingSafety.LandingSpot spot, double score, BlockPos hint,
                                            ServerLevel level, ResourceLocation exteriorType) {
        if (score > 96.0) {
            return false;
        }
        int clearance = TardisLandingSafety.doorwayClearancePublic(level, spot.pos(), exteriorType,
                spot.facing(), spot.diagonal(), true);
        if (clearance < 1) {
            return false;
        }
        int pad = TardisLandingSafety.landingPadUniformityScorePublic(level, spot, exteriorType);
        return pad >= PAD_EARLY_EXIT_MIN;
    }
}
