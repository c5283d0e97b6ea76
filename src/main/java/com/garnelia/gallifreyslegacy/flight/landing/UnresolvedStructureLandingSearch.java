/*
 * Lands near a structure whose bounds are unknown by trying CorridorLandingSearch from the hint
 * first. If that fails, it searches a volume around the hint that reaches VOLUME_Y blocks up and
 * down, clamped to the level's build height, with VOLUME_XZ passed as the horizontal extent. That
 * search may load at most MAX_CHUNK_LOADS chunks, counted in a fresh chunkLoads array.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Fallback when structure bounds could not be resolved: corridor search, then a bounded volume search.
 */
public final class UnresolvedStructureLandingSearch {
    private static final int VOLUME_XZ = 10;
    private static final int VOLUME_Y = 12;
    private static final int MAX_CHUNK_LOADS = 24;

    private UnresolvedStructureLandingSearch() {
    }

    @Nullable
    public static TardisLandingSafety.LandingSpot find(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            Direction preferredFacing,
            boolean preferredDiagonal) {
        var corridor = CorridorLandingSearch.find(level, hint, exteriorType, preferredFacing, preferredDiagonal, true);
        if (corridor != null) {
            return corridor;
        }
        int[] chunkLoads = {0};
        // E.g. with a minimum build height of -64, a hint at Y -60 gives max(-64, -72) = -64.
        int yMin = Math.max(level.getMinBuildHeight(), hint.getY() - VOLUME_Y);
        // getMaxBuildHeight() is exclusive, so the highest usable Y is one below it.
        int yMax = Math.min(level.getMaxBuildHeight() - 1, hint.getY() + VOLUME_Y);
        return TardisLandingSafety.searchLandingVolume(
                level, hint, exteriorType, preferredFacing, preferredDiagonal,
                VOLUME_XZ, yMin, yMax, chunkLoads, MAX_CHUNK_LOADS, true, true, null, null);
    }
}
