/*
 * During portal passes, copies the storminess that WorldEffects computed at the camera into
 * PortalStorminess after renderPost. getStorminessSmoothed is then answered from PortalStorminess
 * instead of the main view's value. Both hooks do nothing when Vivecraft is loaded or outside a
 * secondary world pass, so the main view keeps its own value.
 */
package com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalCloudState;
import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalStorminess;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.nonamecrackers2.simpleclouds.client.renderer.WorldEffects;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Samples the storminess at the camera separately during portal passes and uses that
 * portal value for the smoothed storminess there, leaving the main view's value alone.
 */
@Mixin(value = WorldEffects.class, remap = false)
public abstract class WorldEffectsPortalStorminessMixin {
    /**
     * This shadowed field is only read here, after renderPost has finished with it, and is never
     * written.
     */
    @Shadow private float storminessAtCamera;

    @Inject(method = "renderPost", at = @At("TAIL"))
    private void bsc$samplePortalStorminess(Matrix4f camMat, float partialTick, double camX, double camY, double camZ, float scale, CallbackInfo ci) {
        // This is the same condition getStorminessSmoothed uses below, so a value is sampled in
        // exactly the passes that use it.
        if (PortalCloudState.isVivecraftLoaded() || !PortalCloudState.isSecondaryWorldPass()) {
            return;
        }
        PortalStorminess.sample(this.storminessAtCamera);
    }

    @WrapMethod(method = "getStorminessSmoothed")
    private float bsc$portalStorminess(float partialTick, Operation<Float> original) {
        // The original runs in every pass, so its result is always available and is handed to
        // PortalStorminess.smoothed as the main-view value.
        float mainView = original.call(partialTick);
        if (!PortalCloudState.isVivecraftLoaded() && PortalCloudState.isSecondaryWorldPass()) {
            return PortalStorminess.smoothed(partialTick, mainView);
        }

        return mainView;
    }
}
