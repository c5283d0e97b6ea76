package com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds.PortalEnvelopment;
import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalCloudState;

import dev.nonamecrackers2.simpleclouds.client.renderer.WorldEffects;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the end of SimpleClouds' {@code WorldEffects.renderPost}, samples the portal envelopment
 * at the current camera position during secondary (portal) world passes when Vivecraft is not
 * loaded.
 */
@Mixin(value = WorldEffects.class, remap = false)
public abstract class WorldEffectsPortalEnvelopmentMixin {

    /**
     * TAIL runs after renderPost's own work. A return earlier in renderPost skips this sample.
     */
    @Inject(method = "renderPost", at = @At("TAIL"))
    private void mic$samplePortalEnvelopment(Matrix4f camMat, float partialTick,
            double camX, double camY, double camZ, float scale, CallbackInfo ci) {
        // This is the negation of the wrapper's gate, so sampling happens in exactly the passes
        // where the wrapper reads PortalEnvelopment.
        if (PortalCloudState.isVivecraftLoaded() || !PortalCloudState.isSecondaryWorldPass()) return;
        // Samples at the camera coordinates renderPost received for this pass.
        PortalEnvelopment.sample(camX, camY, camZ);
    }
}
