/*
 * Turns a raw locator hit into the final LocateResult: results that are not FOUND or have no
 * position pass through unchanged, and the rest are either repacked around a chosen landing spot
 * or downgraded to NO_SAFE_LANDING. A caller-supplied spot is kept unless the hit is a
 * deep-interior structure that is not a fortress, in a level that isNonOverworldStructureLevel
 * does not flag, and the spot sits in the surface band. Without a usable spot, structure hits with
 * a bogus locate Y or a surface settlement, and biome hits, are landed on a surface column.
 * Underground structure hits and every other case end as NO_SAFE_LANDING. The four-argument
 * overload supplies a default exterior type and facing.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;
import com.garnelia.gallifreyslegacy.flight.TardisTemporalLocator;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

/**
 * Packages {@link TardisTemporalLocator} results using shared landing validation.
 */
public final class LandingValidator {
    private LandingValidator() {
    }

    public static TardisTemporalLocator.LocateResult packageLocateResult(
            ServerLevel level,
            TardisTemporalLocator.LocateResult found,
            @Nullable TardisLandingSafety.LandingSpot spot,
            TardisLandingSafety.LocateTargetKind kind,
            ResourceLocation exteriorType,
            Direction preferredFacing,
            boolean preferredDiagonal) {
        // Passing the result through untouched keeps its status and fields as they are; the null
        // check also means raw below is never null.
        if (found.status() != TardisTemporalLocator.LocateResult.Status.FOUND || found.pos() == null) {
            return found;
        }

        BlockPos raw = found.pos();
        if (spot != null) {
            if (kind == TardisLandingSafety.LocateTargetKind.STRUCTURE && found.locatedStructure() != null) {
                // The structure manager lookup comes first; StructureStartResolver is only asked
                // when that lookup gives nothing or an invalid start.
                StructureStart start = level.structureManager().getStructureAt(raw, found.locatedStructure().value());
                if (start == null || !start.isValid()) {
                    start = StructureStartResolver.resolve(level, raw, found.locatedStructure().value());
                }
                if (start != null && start.isValid()) {
                    // The MOTION_BLOCKING_NO_LEAVES heightmap gives the first Y above the top
                    // motion-blocking block in the raw column, ignoring leaves, and serves as the
                    // surface reference for the heuristics.
                    int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, raw.getX(), raw.getZ());
                    if (StructureHeuristics.isDeepInteriorStructure(level, start, surfaceY)
                            && !StructureHeuristics.isFortressStructure(level, start, surfaceY)
                            && !StructureHeuristics.isNonOverworldStructureLevel(level)
                            && StructureHeuristics.isAtSurfaceBand(level, spot.pos())) {
                        // Dropping the caller's spot makes the hit fall through to the structure
                        // handling below instead of being packed at the surface.
                        spot = null;
                    }
                }
            }
            if (spot != null) {
                return pack(level, raw, spot, found);
            }
        }

        // Unlike the block above, this lookup does not fall back to StructureStartResolver, so an
        // unresolved start leaves bounds null and both flags false.
        if (kind == TardisLandingSafety.LocateTargetKind.STRUCTURE && found.locatedStructure() != null) {
            StructureStart start = level.structureManager().getStructureAt(raw, found.locatedStructure().value());
            BoundingBox bounds = start != null && start.isValid() ? start.getBoundingBox() : null;
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, raw.getX(), raw.getZ());
            // The settlement check only runs when the locate Y is not already judged bogus, so at
            // most one of the two flags is true.
            boolean bogusY = bounds != null && StructureHeuristics.isVanillaBogusStructureLocateY(raw, bounds, surfaceY, start);
            boolean surfaceSettlement = !bogusY && bounds != null && start != null && start.isValid()
                    && StructureHeuristics.isSurfaceSettlement(level, start, surfaceY);
            if (bogusY || surfaceSettlement) {
                BlockPos column = TardisLandingSafety.surfaceColumnHint(level, raw);
                // Loading the chunk first lets the column probe read real blocks at the hint.
                level.getChunkAt(column);
                // If the probe finds no spot, the column hint itself is packed with the preferred
                // facing and diagonal, so this branch always ends FOUND.
                TardisLandingSafety.LandingSpot columnSpot = TardisLandingSafety.tryColumnLanding(
                        level, column, exteriorType, preferredFacing, preferredDiagonal, 0, false, false);
                if (columnSpot != null) {
                    return pack(level, raw, columnSpot, found);
                }
                return pack(level, raw, new TardisLandingSafety.LandingSpot(
                        column,
                        preferredFacing,
                        preferredDiagonal), found);
            }
        }

        // Reached only for structure hits not caught by the bogus-Y or settlement branch; a null
        // located structure still reaches the underground heuristic with no start.
        if (kind == TardisLandingSafety.LocateTargetKind.STRUCTURE
                && isUndergroundStructureHit(level, raw, found.locatedStructure())) {
            return noSafeLanding(found);
        }

        // Biome hits never fail here: when the column probe gives nothing, the exterior's rest
        // position in that column is used instead.
        if (kind == TardisLandingSafety.LocateTargetKind.BIOME) {
            BlockPos column = TardisLandingSafety.surfaceColumnHint(level, raw);
            level.getChunkAt(column);
            TardisLandingSafety.LandingSpot columnSpot = TardisLandingSafety.tryColumnLanding(
                    level, column, exteriorType, preferredFacing, preferredDiagonal, 0, false, false);
            if (columnSpot != null) {
                return pack(level, raw, columnSpot, found);
            }
            BlockPos rest = TardisExteriorShapes.landingRestPos(level, column);
            return pack(level, raw, new TardisLandingSafety.LandingSpot(
                    rest,
                    preferredFacing,
                    preferredDiagonal), found);
        }

        // Covers other target kinds and structure hits that were neither re-landed nor judged
        // underground.
        return noSafeLanding(found);
    }

    public static TardisTemporalLocator.LocateResult packageLocateResult(
            ServerLevel level,
            TardisTemporalLocator.LocateResult found,
            @Nullable TardisLandingSafety.LandingSpot spot,
            TardisLandingSafety.LocateTargetKind kind) {
        // A negative landingFacing means none was stored and falls back to NORTH; masking with 3
        // keeps the value in 0..3, so 6 becomes 2, which from2DDataValue maps to NORTH.
        Direction facing = found.landingFacing() >= 0
                ? Direction.from2DDataValue(found.landingFacing() & 3)
                : Direction.NORTH;
        // The police_box exterior type is the default used for the column probes and rest-position
        // lookup.
        return packageLocateResult(
                level,
                found,
                spot,
                kind,
                ResourceLocation.parse("gallifreys_legacy:police_box"),
                facing,
                found.landingDiagonal());
    }

    /**
     * Checks run in a fixed order: a surface settlement is never underground, then deep-interior,
     * fortress, or a flagged level with the hint inside the bounds each count as underground. The
     * primarily-underground heuristic runs even with no start, and last a structure whose top lies
     * more than 8 blocks under the surface counts: with surfaceY 70, maxY 61 is underground (61 <
     * 62) while maxY 62 is not.
     */
    private static boolean isUndergroundStructureHit(ServerLevel level, BlockPos hint, @Nullable Holder<Structure> structure) {
        StructureStart start = null;
        if (structure != null) {
            start = level.structureManager().getStructureAt(hint, structure.value());
        }
        BoundingBox bounds = start != null && start.isValid() ? start.getBoundingBox() : null;
        if (start != null && start.isValid()) {
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, hint.getX(), hint.getZ());
            if (StructureHeuristics.isSurfaceSettlement(level, start, surfaceY)) {
                return false;
            }
            if (StructureHeuristics.isDeepInteriorStructure(level, start, surfaceY)) {
                return true;
            }
            if (StructureHeuristics.isFortressStructure(level, start, surfaceY)) {
                return true;
            }
            if (StructureHeuristics.isNonOverworldStructureLevel(level)
                    && start.getBoundingBox().isInside(hint)) {
                return true;
            }
        }
        if (StructureHeuristics.isPrimarilyUndergroundStructure(level, hint, bounds, start)) {
            return true;
        }
        if (structure != null && start != null && start.isValid()) {
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, hint.getX(), hint.getZ());
            return start.getBoundingBox().maxY() < surfaceY - 8;
        }
        return false;
    }

    private static TardisTemporalLocator.LocateResult pack(
            ServerLevel level,
            BlockPos raw,
            TardisLandingSafety.LandingSpot spot,
            TardisTemporalLocator.LocateResult found) {
        // The result is marked adjusted whenever the landing spot differs from the raw hit, e.g.
        // raw (10,40,10) landing at (10,72,10).
        boolean adjusted = !spot.pos().equals(raw);
        return new TardisTemporalLocator.LocateResult(
                spot.pos(),
                level.dimension(),
                found.label(),
                adjusted,
                TardisTemporalLocator.LocateResult.Status.FOUND,
                spot.facing().get2DDataValue(),
                spot.diagonal(),
                spot.grid().perpStep(),
                spot.grid().depthStep(),
                found.locatedStructure());
    }

    /**
     * The original position and dimension are kept for reporting, while facing -1 marks it as
     * unset, matching the negative check in the short overload, with no diagonal and grid steps of
     * 1.
     */
    private static TardisTemporalLocator.LocateResult noSafeLanding(TardisTemporalLocator.LocateResult found) {
    return new TardisTemporalLocator.LocateResult(
        found.pos(),
        found.dimension(),
        found.label(),
        false,
        TardisTemporalLocator.LocateResult.Status.NO_SAFE_LANDING,
        -1,
        false,
        1,
        1,
        found.locatedStructure());
    }
}
