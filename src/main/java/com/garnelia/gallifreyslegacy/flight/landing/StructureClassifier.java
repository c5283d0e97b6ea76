/*
 * Sorts an arrival into surface, interior or aquatic landing mode and picks the anchor position
 * each search starts from. With a valid start, classify tests the structure against the surface
 * height of the hint column in a fixed order, so earlier tests win. Without a start, it uses only
 * the level and the hint's height. buildContext classifies first and then derives the anchor from
 * a draft context, because anchorForMode reads the mode and start from a context.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

public final class StructureClassifier {
    private StructureClassifier() {
    }

    public static ArrivalContext buildContext(ServerLevel level, BlockPos vanillaHint, @Nullable StructureStart start) {
        LandingMode mode = classify(level, vanillaHint, start);
        BoundingBox bounds = start != null && start.isValid() ? start.getBoundingBox() : null;
        // The draft carries the hint as a provisional anchor only so that anchorForMode can read
        // the mode and start; the returned context replaces it.
        ArrivalContext draft = new ArrivalContext(vanillaHint, vanillaHint, start, bounds, mode);
        BlockPos anchor = anchorForMode(level, vanillaHint, draft);
        return new ArrivalContext(vanillaHint, anchor, start, bounds, mode);
    }

    public static LandingMode classify(ServerLevel level, BlockPos hint, @Nullable StructureStart start) {
        if (start != null && start.isValid()) {
            BoundingBox box = start.getBoundingBox();
            int surfaceY = TardisLandingSafety.surfaceY(level, hint.getX(), hint.getZ());

            // Aquatic is tested first, so a structure judged aquatic gets that mode even if later
            // tests would also match.
            if (TardisLandingSafety.isAquaticLandingContext(level, hint, null, box)) {
                return LandingMode.AQUATIC;
            }

            // Surface settlements are decided before the deep and fortress tests can claim them.
            if (StructureHeuristics.isSurfaceSettlement(level, start, surfaceY)) {
                return LandingMode.SURFACE;
            }

            if (StructureHeuristics.isDeepInteriorStructure(level, start, surfaceY)
                    || StructureHeuristics.isFortressStructure(level, start, surfaceY)) {
                return LandingMode.INTERIOR;
            }

            if (StructureHeuristics.isCorridorNetworkStructure(start)) {
                return LandingMode.INTERIOR;
            }

            // In a non-overworld level only a hint inside the box forces interior mode; a hint
            // outside goes on to the height tests.
            if (StructureHeuristics.isNonOverworldStructureLevel(level) && box.isInside(hint)) {
                return LandingMode.INTERIOR;
            }

            if (StructureHeuristics.isSurfacePrimaryStructure(box, surfaceY)) {
                return LandingMode.SURFACE;
            }

            if (StructureHeuristics.isVanillaBogusStructureLocateY(hint, box, surfaceY, start)) {
                return LandingMode.SURFACE;
            }

            // Eight blocks below the surface is the depth line for the remaining tests: with
            // surfaceY 70, a box whose top is 61 is interior, since 61 < 62.
            if (box.maxY() < surfaceY - 8) {
                return LandingMode.INTERIOR;
            }

            // A hint at or above that line, for example Y 62 with surfaceY 70, gets surface mode
            // unless the start is deep interior.
            if (hint.getY() >= surfaceY - 8) {
                if (StructureHeuristics.isDeepInteriorStructure(level, start, surfaceY)) {
                    return LandingMode.INTERIOR;
                }
                return LandingMode.SURFACE;
            }

            if (hint.getY() < surfaceY - 8) {
                // A deeper hint lets prefersInteriorLanding choose between the two modes.
                return StructureHeuristics.prefersInteriorLanding(level, hint, box, start)
                        ? LandingMode.INTERIOR
                        : LandingMode.SURFACE;
            }

            return LandingMode.SURFACE;
        }

        // Without a valid start, non-overworld levels are interior and a hint at or below Y 0 is
        // surface; otherwise depth decides, so surfaceY 64 makes a hint at Y 50 interior, since 50
        // < 56.
        int surfaceY = TardisLandingSafety.surfaceY(level, hint.getX(), hint.getZ());
        if (StructureHeuristics.isNonOverworldStructureLevel(level)) {
            return LandingMode.INTERIOR;
        }
        if (hint.getY() <= 0) {
            return LandingMode.SURFACE;
        }
        if (hint.getY() < surfaceY - 8) {
            return LandingMode.INTERIOR;
        }
        return LandingMode.SURFACE;
    }

    public static BlockPos anchorForMode(ServerLevel level, BlockPos vanillaHint, ArrivalContext ctx) {
        return switch (ctx.mode()) {
            // Surface arrivals start from the surface column, and aquatic ones from the unchanged
            // hint.
            case SURFACE -> TardisLandingSafety.surfaceColumnHint(level, vanillaHint);
            case AQUATIC -> vanillaHint;
            case INTERIOR -> {
                if (ctx.start() == null || !ctx.start().isValid()) {
                    yield vanillaHint;
                }
                int surfaceY = TardisLandingSafety.surfaceY(level, vanillaHint.getX(), vanillaHint.getZ());
                BlockPos piece;
                // Fortress-style starts anchor on the nearest structure piece; other starts use
                // the nearest interior piece, which also takes the level.
                if (StructureHeuristics.usesFortressStyleAnchoring(level, ctx.start(), surfaceY)) {
                    piece = StructureHeuristics.nearestStructurePieceAnchor(ctx.start(), vanillaHint);
                } else {
                    piece = StructureHeuristics.nearestInteriorPieceAnchor(level, ctx.start(), vanillaHint);
                }
                if (piece != null) {
                    yield piece;
                }
                // When no piece is found, the hint's X and Z are clamped to the box and Y is the
                // box's integer midpoint, so minY 10 and maxY 31 give 20.
                BoundingBox box = ctx.start().getBoundingBox();
                yield new BlockPos(
                        LandingGeometry.clamp(vanillaHint.getX(), box.minX(), box.maxX()),
                        (box.minY() + box.maxY()) / 2,
                        LandingGeometry.clamp(vanillaHint.getZ(), box.minZ(), box.maxZ())
                );
            }
        };
    }
}
