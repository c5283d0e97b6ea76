package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.compat.portalclip.DoorwayLeafSpan;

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
 * Wraps each portal draw in {@link DoorwayLeafSpan}: {@code enter} decides whether the portal
 * is rendered at all, {@code exit} restores the door leaves afterwards.
 */
@Mixin(value = {
    RendererUsingStencil.class,
    RendererUsingFrameBuffer.class,
    IrisPortalRenderer.class
}, priority = 2000, remap = false)
public class MixinDoorwayLeafSpan {

    @Inject(method = "doRenderPortal", at = @At("HEAD"), cancellable = true, remap = false)
    private void gallifreys$spanDoorLeaves(Portal portal, Matrix4f modelView, CallbackInfo ci) {
        if (!DoorwayLeafSpan.enter(portal)) {
            // A cancelled draw returns before the RETURN injection below, so the frame enter()
            // pushed even on false is popped here.
            DoorwayLeafSpan.exit();
            ci.cancel();
        }
    }

    @Inject(method = "doRenderPortal", at = @At("RETURN"), remap = false)
    private void gallifreys$restoreDoorLeaves(Portal portal, Matrix4f modelView, CallbackInfo ci) {
        // Runs on every normal return of doRenderPortal, pairing each successful enter() with one
        // exit().
        DoorwayLeafSpan.exit();
    }
}
