/*
 * Puts lower bounds on three ranges that Immersive Portals' PerformanceLevel returns: the visible
 * portal range becomes at least 8 chunks, the indirect visible range at least 2, and the indirect
 * loading radius cap at least 32. Larger values pass through unchanged, so a visible range of 5
 * becomes 8 while 12 stays 12.
 */
package com.garnelia.gallifreyslegacy.compat.portal.immptl.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import qouteall.imm_ptl.core.chunk_loading.PerformanceLevel;

@Mixin(value = PerformanceLevel.class, remap = false)
public abstract class PerformanceLevelFloorMixin {

    @ModifyReturnValue(method = "getVisiblePortalRangeChunks", at = @At("RETURN"), remap = false)
    private static int mic$floorVisiblePortalRange(int original) {
        return Math.max(original, 8);
    }

    @ModifyReturnValue(method = "getIndirectVisiblePortalRangeChunks", at = @At("RETURN"), remap = false)
    private static int mic$floorIndirectVisiblePortalRange(int original) {
        return Math.max(original, 2);
    }

    @ModifyReturnValue(method = "getIndirectLoadingRadiusCap", at = @At("RETURN"), remap = false)
    private static int mic$floorIndirectLoadingRadiusCap(int original) {
        return Math.max(original, 32);
    }
}
