/*
 * Injects into the stencil, framebuffer and Iris portal renderers alike, so the lean hook runs
 * whichever renderer is active. It never cancels the draw.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.client.RealWorldFlightClient;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.compat.iris_compatibility.IrisPortalRenderer;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.renderer.RendererUsingFrameBuffer;
import qouteall.imm_ptl.core.render.renderer.RendererUsingStencil;

/**
 * Applies the flight doorway lean before each portal is drawn — see
 * {@link RealWorldFlightClient#leanBeforeDoorway}.
 */
@Mixin(value = {
    RendererUsingStencil.class,
    RendererUsingFrameBuffer.class,
    IrisPortalRenderer.class
}, remap = false)
public class MixinFlightDoorwayLean {

    @Inject(method = "doRenderPortal", at = @At("HEAD"), remap = false)
    private void gallifreyslegacy$leanFlightDoorway(Portal portal, Matrix4f modelView, CallbackInfo ci) {
        // Runs at HEAD, before any of the renderer's own work for this portal. It has no matching
        // RETURN hook in this class.
        RealWorldFlightClient.leanBeforeDoorway(portal);
    }
}
