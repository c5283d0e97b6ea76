package com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalCloudState;
import com.mojang.blaze3d.pipeline.RenderTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips clearing a render target whenever PortalCloudState reports that the main
 * target must be kept during portal cloud rendering.
 */
@Mixin(RenderTarget.class)
public abstract class RenderTargetPortalClearMixin {
    /**
     * Cancels clear at its head, so a target named by PortalCloudState is not cleared at all,
     * whatever clearError is. Every other target clears as usual.
     */
    @Inject(method = "clear", at = @At("HEAD"), cancellable = true)
    private void mic$keepMainViewDuringPortalClouds(boolean clearError, CallbackInfo ci) {
        if (PortalCloudState.shouldSkipMainTargetClear((RenderTarget)(Object)this)) {
            ci.cancel();
        }
    }
}
