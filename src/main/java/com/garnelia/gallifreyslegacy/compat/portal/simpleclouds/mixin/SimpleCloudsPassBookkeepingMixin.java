package com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalCloudState;

import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the start of each SimpleClouds level render, records either a portal pass (saving
 * the renderer's per-pass state) or the start of the main pass. Skipped when Vivecraft
 * is loaded.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class SimpleCloudsPassBookkeepingMixin {
    @Inject(method = "renderBeforeLevel", at = @At("HEAD"))
    private void bsc$passBookkeeping(CallbackInfo ci) {
        // With Vivecraft loaded, neither a portal pass nor the main pass is recorded.
        if (PortalCloudState.isVivecraftLoaded()) {
            return;
        }
        // Each portal pass pushes per-pass state here, and the stages mixin pops it after
        // renderAfterLevel. Both sides use the same isSecondaryWorldPass check, so the check must
        // give the same answer at both points to keep push and pop paired.
        if (PortalCloudState.isSecondaryWorldPass()) {
            PortalCloudState.notePortalPass();
            PortalCloudState.pushPerPassState(this);
        } else {
            PortalCloudState.onMainPassBegin();
        }
    }
}
