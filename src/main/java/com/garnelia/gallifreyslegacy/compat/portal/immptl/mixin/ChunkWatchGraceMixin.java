/*
 * Raises the value getDelayUnloadGenerationForPlayer returns to at least 4, so a result of 1
 * becomes 4 while a result of 10 stays 10.
 */
package com.garnelia.gallifreyslegacy.compat.portal.immptl.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;

@Mixin(value = ImmPtlChunkTracking.class, remap = false)
public abstract class ChunkWatchGraceMixin {

    @ModifyReturnValue(method = "getDelayUnloadGenerationForPlayer", at = @At("RETURN"), remap = false)
    private static int mic$floorUnloadGrace(int original) {
        return Math.max(original, 4);
    }
}
