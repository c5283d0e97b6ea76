/*
 * Wraps each stencil-renderer portal draw with a scanner-picture push at doRenderPortal's start
 * and a matching pop at its return, using the same portal.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsHeavyRenderCompat;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.renderer.RendererUsingStencil;

@Mixin(value = RendererUsingStencil.class, remap = false)
public class MixinImmPtlStencilPortalRenderer {

	@Inject(method = "doRenderPortal", at = @At("HEAD"), remap = false)
	private void gallifreys$pushScannerPicture(Portal portal, Matrix4f modelView, CallbackInfo ci) {
		// The portal is passed on unfiltered, whether or not it is a scanner picture.
		ImmersivePortalsHeavyRenderCompat.pushScannerPicture(portal);
	}

	@Inject(method = "doRenderPortal", at = @At("RETURN"), remap = false)
	private void gallifreys$popScannerPicture(Portal portal, Matrix4f modelView, CallbackInfo ci) {
		// A RETURN inject does not run if doRenderPortal throws, so the pop then never happens.
		ImmersivePortalsHeavyRenderCompat.popScannerPicture(portal);
	}
}
