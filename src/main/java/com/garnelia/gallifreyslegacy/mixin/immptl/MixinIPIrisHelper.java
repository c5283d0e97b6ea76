/*
 * Replaces the depth/stencil and colour copies in Immersive Portals' Iris helper with
 * glBlitFramebuffer whenever ShaderPackCompat reports that glCopyImageSubData is not usable. Both
 * hooks cancel the original method after blitting, so in that case IP's copy never runs. When the
 * copy is usable, they return early and IP proceeds normally.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.compat.iris_compatibility.IPIrisHelper;

/**
 * When glCopyImageSubData is not usable, IP's depth/stencil and color copies are done with a
 * framebuffer blit instead of the original copy.
 */
@Mixin(value = IPIrisHelper.class, remap = false)
public class MixinIPIrisHelper {

    /**
     * OpenGL enum values for the framebuffer targets, the filter and the blit masks. The masks are
     * bit flags, so depth and stencil can be OR-ed into one blit.
     */
    private static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    private static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;
    private static final int GL_NEAREST = 0x2600;
    private static final int GL_COLOR_BUFFER_BIT = 0x4000;
    private static final int GL_DEPTH_BUFFER_BIT = 0x100;
    private static final int GL_STENCIL_BUFFER_BIT = 0x400;

    @Inject(method = "newCopyDepthStencil", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gallifreyslegacy$blitDepthWhenCopyImageUnsafe(RenderTarget from, RenderTarget to, CallbackInfo ci) {
        if (ShaderPackCompat.glCopyImageSubDataUsable()) {
            return;
        }
        gallifreyslegacy$blit(from, to, GL_DEPTH_BUFFER_BIT | GL_STENCIL_BUFFER_BIT);
        ci.cancel();
    }

    @Inject(method = "copyColor", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gallifreyslegacy$blitColorWhenCopyImageUnsafe(RenderTarget from, RenderTarget to, CallbackInfo ci) {
        if (ShaderPackCompat.glCopyImageSubDataUsable()) {
            return;
        }
        gallifreyslegacy$blit(from, to, GL_COLOR_BUFFER_BIT);
        ci.cancel();
    }

    @Unique
    private static void gallifreyslegacy$blit(RenderTarget from, RenderTarget to, int mask) {
        // Missing targets, or framebuffer ids of zero or below, skip the blit silently. The
        // callers still cancel afterwards, so nothing is copied in that case.
        if (from == null || to == null || from.frameBufferId <= 0 || to.frameBufferId <= 0) {
            return;
        }
        // The current bindings are saved first so the finally block can restore them even if the
        // blit throws. Later rendering then finds the framebuffers it had bound.
        int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        try {
            GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, from.frameBufferId);
            GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, to.frameBufferId);
            // Maps the whole source rectangle onto the whole destination rectangle, so differing
            // sizes are scaled. Nearest filtering is what OpenGL requires when depth or stencil
            // bits are in the mask.
            GL30.glBlitFramebuffer(
                0,
                0,
                from.width,
                from.height,
                0,
                0,
                to.width,
                to.height,
                mask,
                GL_NEAREST
            );
        } finally {
            GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, prevRead);
            GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, prevDraw);
        }
    }
}
