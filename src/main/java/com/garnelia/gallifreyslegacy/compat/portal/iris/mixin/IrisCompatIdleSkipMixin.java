/*
 * Skips Immersive Portals' Iris composite step before hand rendering on frames where no portal
 * lies within a range of 128 of the client. Inside a portal pass the method always runs. require =
 * 0 leaves loading unaffected if the target method is missing.
 */
package com.garnelia.gallifreyslegacy.compat.portal.iris.mixin;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.CHelper;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

@Mixin(targets = "qouteall.imm_ptl.core.compat.iris_compatibility.IrisCompatibilityPortalRenderer",
        remap = false)
public abstract class IrisCompatIdleSkipMixin {

    private static final double micip$SEARCH_RANGE = 128.0;

    @Inject(method = "onBeforeHandRendering", at = @At("HEAD"), cancellable = true, require = 0)
    private void micip$skipCompositeWithoutPortals(Matrix4f modelView, CallbackInfo ci) {
        // Outside portal passes, skip the composite when no portal is nearby.
        if (PortalRendering.isRendering()) {
            return;
        }
        // findAny only checks whether the stream has an element, so the search can stop at the
        // first portal found.
        if (CHelper.getClientNearbyPortals(micip$SEARCH_RANGE).findAny().isEmpty()) {
            ci.cancel();
        }
    }
}
