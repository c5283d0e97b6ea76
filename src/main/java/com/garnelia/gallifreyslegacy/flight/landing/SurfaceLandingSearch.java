/*
 * Finds a landing spot on the surface by trying broader strategies in TardisLandingSafety one
 * after another and returning the first non-null spot. Biome targets go to findBiome. Structure
 * targets try the structure bounds around the anchor, then a quick locate landing, then a widened
 * search around the vanilla hint, and finally the hint's surface column. Each chunkLoads is a
 * one-element array that works as a mutable counter the callee can update, starting from zero for
 * each search.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.Nullable;

/**
 * Surface-oriented landing: biome locate, bounds-local surface hit, and quick structure bounds spots.
 */
public final class SurfaceLandingSearch {
    private SurfaceLandingSearch() {
    }

    @Nullable
    public static TardisLandingSafety.LandingSpot find(
            ServerLevel level,
            ArrivalContext ctx,
            TardisLandingSafety.LocateTargetKind kind,
            ResourceLocation exteriorType,
            Direction preferredFacing,
            boolean preferredDiagonal,
            @Nullable Holder<Structure> locatedStructure,
            @Nullable Predicate<Holder<Biome>> targetBiome) {
        BlockPos anchor = ctx.anchor();
        BlockPos vanillaHint = ctx.vanillaHint();
        BoundingBox bounds = ctx.bounds();

        if (kind == TardisLandingSafety.LocateTargetKind.BIOME) {
            return findBiome(level, anchor, exteriorType, preferredFacing, preferredDiagonal, targetBiome);
        }
        // The bounds search runs only when the context resolved bounds; otherwise the quick locate
        // landing receives null bounds.
        if (bounds != null) {
            int[] chunkLoads = {0};
            var inBounds = TardisLandingSafety.findSurfaceInStructureBoundsFast(
                    level, anchor, exteriorType, preferredFacing, preferredDiagonal, bounds, chunkLoads, false, 48);
            if (inBounds != null) {
                return inBounds;
            }
        }
        var spot = TardisLandingSafety.quickLocateLanding(level, anchor, exteriorType, preferredFacing, preferredDiagonal, kind, locatedStructure, bounds);
        if (spot != null) {
            return spot;
        }
        // From here on the searches use the vanilla hint instead of the anchor.
        spot = TardisLandingSafety.widenedSurfaceLanding(level, vanillaHint, exteriorType, preferredFacing, preferredDiagonal);
        if (spot != null) {
            return spot;
        }
        BlockPos column = TardisLandingSafety.surfaceColumnHint(level, vanillaHint);
        // Loads the column's chunk before tryColumnLanding inspects it.
        level.getChunkAt(column);
        // This last attempt may still return null, and the caller has to handle that.
        return TardisLandingSafety.tryColumnLanding(level, column, exteriorType, preferredFacing, preferredDiagonal, 0, false, false);
    }

    @Nullable
    private static TardisLandingSafety.LandingSpot findBiome(
            ServerLevel level,
            BlockPos anchor,
            ResourceLocation exteriorType,
            Direction preferredFacing,
            boolean preferredDiagonal,
            @Nullable Predicate<Holder<Biome>> targetBiome) {
        BlockPos column = TardisLandingSafety.surfaceColumnHint(level, anchor);
        level.getChunkAt(column);
        // Tries the anchor's own column first, then a wider search with its own budget, filtered
        // by targetBiome.
        var spot = TardisLandingSafety.tryColumnLanding(level, column, exteriorType, preferredFacing, preferredDiagonal, 1, false, false);
        if (spot != null) {
            return spot;
        }
        int[] chunkLoads = {0};
        return TardisLandingSafety.findSurfaceNearWithBudget(level, column, exteriorType, preferredFacing, preferredDiagonal, 24, targetBiome, chunkLoads, 48, false);
    }
}
