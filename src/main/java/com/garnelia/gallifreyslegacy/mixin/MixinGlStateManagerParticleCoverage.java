package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;
import com.mojang.blaze3d.platform.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes every separate blend function set on the GL state to
 * {@link TardisPortalParticleFx#keepPortalParticleCoverage} so portal particle coverage is kept.
 */
@Mixin(value = GlStateManager.class, remap = false)
public class MixinGlStateManagerParticleCoverage {

    /**
     * TAIL runs after the blend state is already set. Every separate blend call passes through,
     * including unrelated ones, so the callee must filter them.
     */
    @Inject(method = "_blendFuncSeparate(IIII)V", at = @At("TAIL"))
    private static void gallifreyslegacy$keepPortalParticleCoverage(
            final int srcRgb, final int dstRgb, final int srcAlpha, final int dstAlpha, final CallbackInfo ci) {
        TardisPortalParticleFx.keepPortalParticleCoverage(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
}
