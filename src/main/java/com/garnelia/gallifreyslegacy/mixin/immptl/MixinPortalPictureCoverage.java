/*
 * Brackets the drawing of a portal's framebuffer area with blend changes: blending is turned off
 * at the start of drawPortalAreaWithFramebuffer and turned back on, with the default blend
 * function, when it returns. As a result the portal picture replaces the pixels under it instead
 * of mixing with them.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.MyRenderHelper;

@Mixin(value = MyRenderHelper.class, remap = false)
public class MixinPortalPictureCoverage {
    /**
     * Draws the portal picture with blending disabled; the default blend state is restored afterwards.
     */
    @Inject(method = "drawPortalAreaWithFramebuffer", at = @At("HEAD"))
    private static void gallifreys$opaquePortalPicture(
            Portal portal,
            RenderTarget framebuffer,
            Matrix4f matrixSt,
            Matrix4f projectionMatrixSt,
            CallbackInfo ci
    ) {
        // Blending is disabled before any of the method's drawing.
        RenderSystem.disableBlend();
    }

    @Inject(method = "drawPortalAreaWithFramebuffer", at = @At("RETURN"))
    private static void gallifreys$restoreBlend(
            Portal portal,
            RenderTarget framebuffer,
            Matrix4f matrixSt,
            Matrix4f projectionMatrixSt,
            CallbackInfo ci
    ) {
        // Blending ends up enabled with the default function whatever state it had before the
        // call. If the method exits by throwing, this RETURN hook does not run and blending stays
        // off.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }
}
