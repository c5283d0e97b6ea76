/*
 * Looks for a landing spot near an anchor in two stages: a budgeted surface search around the
 * anchor, and only when that returns null, a single column landing at the anchor itself. The
 * result is null if both stages fail.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/** Budgeted surface search near the anchor, falling back to a single column landing in fluid. */
public final class AquaticLandingSearch {
    private AquaticLandingSearch() {}

    @Nullable
    public static TardisLandingSafety.LandingSpot find(ServerLevel level, BlockPos anchor, ResourceLocation exteriorType,
                                   Direction preferredFacing, boolean preferredDiagonal) {
        // A one-element array lets the called search change the count in place; it starts at zero
        // on each call, so no earlier search's count carries over.
        int[] budget = new int[]{0};
        TardisLandingSafety.LandingSpot spot = TardisLandingSafety.findSurfaceNearWithBudget(level, anchor, exteriorType,
                preferredFacing, preferredDiagonal, 8, null, budget, 48, true);
        if (spot != null) {
            return spot;
        }
        return TardisLandingSafety.tryColumnLanding(level, anchor, exteriorType,
                preferredFacing, preferredDiagonal, 1, false, true);
    }
}
