/*
 * Hooks the start of onRenderStage and checks the same two PortalCloudState flags as the
 * envelopment mixins, so the whole handler is skipped for that one event.
 */
package com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalCloudState;

import dev.bettersimpleclouds.immersion.InCloudImmersionPatch;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips BSC's in-cloud immersion render stage during secondary (portal) world passes when
 * Vivecraft is not loaded.
 */
@Mixin(value = InCloudImmersionPatch.class, remap = false)
public abstract class InCloudMotesPortalMixin {

    /**
     * cancellable is required for ci.cancel() below; at HEAD the cancel returns before any handler
     * code runs.
     */
    @Inject(method = "onRenderStage", at = @At("HEAD"), cancellable = true)
    private void mic$noMotesInPortalViews(RenderLevelStageEvent event, CallbackInfo ci) {
        // With Vivecraft loaded, the stage always runs, even during secondary passes.
        if (!PortalCloudState.isVivecraftLoaded() && PortalCloudState.isSecondaryWorldPass()) {
            ci.cancel();
        }
    }
}
