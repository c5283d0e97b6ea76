/*
 * Watches every four-factor blend call that reaches the vanilla GL state manager. When Iris's
 * blend mode storage reports blending as locked, it tells the portal particle helper to skip its
 * next coverage blend.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.iris;

import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;
import com.mojang.blaze3d.platform.GlStateManager;

import net.irisshaders.iris.gl.blending.BlendModeStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlStateManager.class, remap = false)
public class MixinIrisParticleCoverage {
    @Inject(
            method = "_blendFuncSeparate(IIII)V",
            at = @At("HEAD"),
            require = 0
    )
    private static void gallifreyslegacy$skipLockedCoverage(
            int srcRgb, int dstRgb, int srcAlpha, int dstAlpha, CallbackInfo ci) {
        // This only sets a flag: the blend call is never cancelled, and its four factors are not
        // read.
        if (BlendModeStorage.isBlendLocked()) {
            TardisPortalParticleFx.skipNextPortalCoverageBlend();
        }
    }
}
