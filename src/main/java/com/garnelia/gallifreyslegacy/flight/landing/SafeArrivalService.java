/*
 * Turns a located target, either a structure or a biome, into a landing spot, or returns null when
 * none is found. resolve first loads chunks and refines the hint. It then has StructureClassifier
 * sort the arrival into interior, surface or aquatic mode and hands it to the matching search. If
 * that search fails, resolve tries, in a fixed order, the unresolved-structure search, the
 * underground cut-off and the surface fallbacks. completeLanding wraps resolve for a LocateResult
 * and passes the spot, possibly null, to LandingValidator for packaging.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;
import com.garnelia.gallifreyslegacy.flight.TardisTemporalLocator;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

public final class SafeArrivalService {
    private SafeArrivalService() {
    }

    public static @Nullable TardisLandingSafety.LandingSpot resolve(
            ServerLevel level,
            BlockPos vanillaHint,
            ResourceLocation exteriorType,
            Direction preferredFacing,
            boolean preferredDiagonal,
            TardisLandingSafety.LocateTargetKind kind,
            @Nullable Holder<Structure> locatedStructure,
            @Nullable Predicate<Holder<Biome>> targetBiome
    ) {
        // start stays null and hint stays at the vanilla position unless one of the branches below
        // replaces them; a structure kind with no located structure keeps both.
        StructureStart start = null;
        BlockPos hint = vanillaHint;

        if (kind == TardisLandingSafety.LocateTargetKind.STRUCTURE && locatedStructure != null) {
            // Chunks are prepared before the start is resolved and before any blocks around the
            // hint are read.
            TardisLandingSafety.prepareLocateChunks(level, vanillaHint, kind, locatedStructure);
            start = StructureStartResolver.resolve(level, vanillaHint, locatedStructure.value());

            if (start != null && start.isValid()) {
                hint = StructureHeuristics.refineForLocate(level, vanillaHint, locatedStructure, start);
                // Interior search chunks are only prepared for non-aquatic targets, judged from
                // the refined hint and the start's bounds.
                if (!TardisLandingSafety.isAquaticLandingContext(level, hint, locatedStructure, start.getBoundingBox())) {
                    TardisLandingSafety.prepareInteriorSearchChunks(level, hint);
                }
            }
        } else if (kind == TardisLandingSafety.LocateTargetKind.BIOME) {
            // A biome target moves to its surface column, and that chunk is loaded before
            // classification.
            hint = TardisLandingSafety.surfaceColumnHint(level, vanillaHint);
            level.getChunkAt(hint);
        }

        ArrivalContext ctx = StructureClassifier.buildContext(level, hint, start);
        // The switch covers all three modes; each search may return null, which drops through to
        // the fallbacks below.
        TardisLandingSafety.LandingSpot spot = switch (ctx.mode()) {
            case INTERIOR -> resolveInterior(level, ctx, exteriorType, preferredFacing, preferredDiagonal);
            case SURFACE -> SurfaceLandingSearch.find(
                    level,
                    ctx,
                    kind,
                    exteriorType,
                    preferredFacing,
                    preferredDiagonal,
                    locatedStructure,
                    targetBiome
            );
            // Aquatic search gets only the anchor, which the classifier leaves at the hint for
            // this mode.
            case AQUATIC -> AquaticLandingSearch.find(
                    level,
                    ctx.anchor(),
                    exteriorType,
                    preferredFacing,
                    preferredDiagonal
            );
        };
        if (spot != null) {
            return spot;
        }

        // Runs when no valid start was found, and also as a second try after an interior search
        // fails; it starts from the hint, not the anchor.
        if (kind == TardisLandingSafety.LocateTargetKind.STRUCTURE
                && locatedStructure != null
                && (start == null || !start.isValid() || ctx.mode() == LandingMode.INTERIOR)) {
            spot = UnresolvedStructureLandingSearch.find(level, hint, exteriorType, preferredFacing, preferredDiagonal);
            if (spot != null) {
                return spot;
            }
        }

        // Underground structure targets give up with null instead of landing on some distant
        // surface; a biome target has no start, so it goes on to the surface fallbacks.
        if (kind == TardisLandingSafety.LocateTargetKind.STRUCTURE && isUndergroundTarget(level, hint, start)) {
            return null;
        }

        // Only non-structure kinds reach these surface fallbacks, and they restart from
        // vanillaHint rather than the refined hint; a structure target that is not underground
        // still ends with null at the bottom.
        if (kind != TardisLandingSafety.LocateTargetKind.STRUCTURE) {
            spot = TardisLandingSafety.widenedSurfaceLanding(level, vanillaHint, exteriorType,
                    preferredFacing, preferredDiagonal, targetBiome);
            if (spot != null) {
                return spot;
            }
            BlockPos column = TardisLandingSafety.surfaceColumnHint(level, vanillaHint);
            level.getChunkAt(column);
            // This column try passes false in the position where RematerialiseLanding passes its
            // aquatic flag.
            return TardisLandingSafety.tryColumnLanding(level, column, exteriorType, preferredFacing,
                    preferredDiagonal, 0, false, false);
        }

        return null;
    }

    /**
     * Uses the located position and structure from found; a null spot is still handed to
     * packageLocateResult, which builds the returned result.
     */
    public static TardisTemporalLocator.LocateResult completeLanding(
            ServerLevel level,
            TardisTemporalLocator.LocateResult found,
            ResourceLocation exteriorType,
            Direction preferredFacing,
            boolean preferredDiagonal,
            TardisLandingSafety.LocateTargetKind kind,
            @Nullable Predicate<Holder<Biome>> targetBiome
    ) {
        TardisLandingSafety.LandingSpot spot = resolve(
                level,
                found.pos(),
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                kind,
                found.locatedStructure(),
                targetBiome
        );
        return LandingValidator.packageLocateResult(
                level,
                found,
                spot,
                kind,
                exteriorType,
                preferredFacing,
                preferredDiagonal
        );
    }

    /**
     * Returns null without a valid start; otherwise it tries the corridor search, then the general
     * interior search, then the interior fallback, each only when the one before it returned null.
     */
    private static @Nullable TardisLandingSafety.LandingSpot resolveInterior(
            ServerLevel level,
            ArrivalContext ctx,
            ResourceLocation exteriorType,
            Direction preferredFacing,
            boolean preferredDiagonal
    ) {
        StructureStart start = ctx.start();
        if (start == null || !start.isValid()) {
            return null;
        }
        BlockPos hint = ctx.anchor();
        int surfaceY = TardisLandingSafety.surfaceY(level, hint.getX(), hint.getZ());

        // Corridor search is limited to corridor networks that are neither deep interior nor
        // fortress-like; those go straight to InteriorLandingSearch.
        if (StructureHeuristics.isCorridorNetworkStructure(start)
                && !StructureHeuristics.isDeepInteriorStructure(level, start, surfaceY)
                && !StructureHeuristics.isFortressStructure(level, start, surfaceY)) {
            TardisLandingSafety.LandingSpot corridor = CorridorLandingSearch.find(
                    level, hint, exteriorType, preferredFacing, preferredDiagonal, true, start);
            if (corridor != null) {
                return corridor;
            }
        }

        TardisLandingSafety.LandingSpot spot = InteriorLandingSearch.find(
                level,
                hint,
                start,
                exteriorType,
                preferredFacing,
                preferredDiagonal
        );
        if (spot != null) {
            return spot;
        }
        return TardisLandingSafety.interiorLandingFallback(level, hint, start, exteriorType, preferredFacing, preferredDiagonal);
    }

    /**
     * With a valid start, any of the deep, fortress or corridor tests marks the target underground
     * before the general underground test runs; without one, every non-overworld level counts as
     * underground.
     */
    private static boolean isUndergroundTarget(
            ServerLevel level,
            BlockPos hint,
            @Nullable StructureStart start
    ) {
        if (start != null && start.isValid()) {
            int surfaceY = TardisLandingSafety.surfaceY(level, hint.getX(), hint.getZ());
            if (StructureHeuristics.isDeepInteriorStructure(level, start, surfaceY)) {
                return true;
            }
            if (StructureHeuristics.isFortressStructure(level, start, surfaceY)) {
                return true;
            }
            if (StructureHeuristics.isCorridorNetworkStructure(start)) {
                return true;
            }
            return StructureHeuristics.isPrimarilyUndergroundStructure(level, hint, start.getBoundingBox(), start);
        }
        if (StructureHeuristics.isNonOverworldStructureLevel(level)) {
            return true;
        }
        // Without a start, the three-argument form is used and no bounding box is passed.
        return StructureHeuristics.isPrimarilyUndergroundStructure(level, hint, null);
    }
}
