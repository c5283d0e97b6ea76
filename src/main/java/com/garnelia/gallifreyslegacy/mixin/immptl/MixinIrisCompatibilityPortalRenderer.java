/*
 * Hooks ImmPtl's Iris compatibility renderer in two places. At the start of onBeforeHandRendering
 * it composites the portal cabin smoke and the cloister flash. In doRenderPortal it replaces the
 * full-screen portal blit with one that has blending turned off.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.client.CloisterFlash;
import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;
import com.mojang.blaze3d.pipeline.RenderTarget;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.compat.iris_compatibility.IrisCompatibilityPortalRenderer;
import qouteall.imm_ptl.core.render.MyRenderHelper;

@Mixin(value = IrisCompatibilityPortalRenderer.class, remap = false)
public class MixinIrisCompatibilityPortalRenderer {

	/** Composites the portal cabin's smoke and the cloister flash before the hand is drawn. */
	@Inject(method = "onBeforeHandRendering", at = @At("HEAD"), remap = false)
	private void gallifreys$portalCabinSmoke(Matrix4f modelView, CallbackInfo ci) {
		// Smoke is composited before the flash, and both run ahead of ImmPtl's own pre-hand work.
		TardisPortalParticleFx.compositePortalCabinSmoke();
		CloisterFlash.compositePortalPicture();
	}

	/** Blit the rendered portal picture without blending. */
	@Redirect(method = "doRenderPortal", at = @At(value = "INVOKE", target = "Lqouteall/imm_ptl/core/render/MyRenderHelper;drawScreenFrameBuffer(Lcom/mojang/blaze3d/pipeline/RenderTarget;ZZ)V"), remap = false)
	private void gallifreys$opaquePortalPicture(RenderTarget target, boolean blend, boolean writeAlpha) {
		// The caller's blend flag is discarded and false is passed instead, so the picture
		// replaces the pixels beneath it rather than mixing with them. The alpha-write choice is
		// kept.
		MyRenderHelper.drawScreenFrameBuffer(target, false, writeAlpha);
	}
}
