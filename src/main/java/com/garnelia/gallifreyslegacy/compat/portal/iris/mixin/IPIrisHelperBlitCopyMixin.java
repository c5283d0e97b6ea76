/*
 * Intercepts the depth-stencil and colour copies that Immersive Portals makes in IPIrisHelper.
 * Each handler reads the level-0 internal formats of both textures. When the formats match, it
 * returns at once and the target method runs. Otherwise the buffers are copied with
 * glBlitFramebuffer and the call is cancelled, with the depth path cancelling only after an
 * error-free blit. The helpers save and restore the texture and framebuffer bindings they change,
 * so the surrounding GL state is unaffected.
 */
package com.garnelia.gallifreyslegacy.compat.portal.iris.mixin;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_NO_ERROR;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_INTERNAL_FORMAT;
import static org.lwjgl.opengl.GL11.glGetError;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetTexLevelParameteri;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.glBlitFramebuffer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When source and target textures differ in internal format, Immersive Portals' depth and colour
 * copies become a framebuffer blit. Matching formats, and a depth blit GL rejects, keep the
 * original copy.
 */
@Mixin(targets = "qouteall.imm_ptl.core.compat.iris_compatibility.IPIrisHelper", remap = false)
public abstract class IPIrisHelperBlitCopyMixin {

    private static final Logger micip$LOG = LoggerFactory.getLogger("micimmptl/iris");

    /**
     * Set on the first depth format mismatch so the notice is logged once. micip$loggedColor does
     * the same for colour.
     */
    private static boolean micip$loggedDepth = false;

    private static boolean micip$loggedColor = false;

    /**
     * The format can only be queried on a bound texture, so the current 2D binding is saved first
     * and restored afterwards.
     */
    private static int micip$internalFormat(int textureId) {
        int previous = glGetInteger(GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(textureId);
        int format = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_INTERNAL_FORMAT);
        GlStateManager._bindTexture(previous);
        return format;
    }

    /**
     * Copies the whole of from onto the whole of to, stretching if their sizes differ. GL_NEAREST
     * is used because GL allows only nearest filtering for depth and stencil blits.
     */
    private static void micip$blit(RenderTarget from, RenderTarget to, int mask) {
        // Both bindings are saved because the blit rebinds the read and draw framebuffers
        // separately.
        int prevRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int prevDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, from.frameBufferId);
        GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, to.frameBufferId);
        glBlitFramebuffer(0, 0, from.width, from.height, 0, 0, to.width, to.height, mask, GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, prevRead);
        GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, prevDraw);
    }

    @Inject(method = "newCopyDepthStencil", at = @At("HEAD"), cancellable = true)
    private static void micip$depthByBlitWhenFormatsDiffer(RenderTarget from, RenderTarget to, CallbackInfo ci) {
        int fromFormat = micip$internalFormat(from.getDepthTextureId());
        int toFormat = micip$internalFormat(to.getDepthTextureId());
        // When the formats match, the handler returns without cancelling, so Immersive Portals'
        // own copy runs.
        if (fromFormat == toFormat) {
            return;
        }
        // The flag is static and never reset, so later mismatches, even between other formats, are
        // not logged.
        if (!micip$loggedDepth) {
            micip$loggedDepth = true;
            micip$LOG.info("[Make it Compatible] Immersive Portals x Iris: depth formats differ "
                    + "(0x{} vs 0x{}); copying depth by framebuffer blit instead of glCopyImageSubData.",
                    Integer.toHexString(fromFormat), Integer.toHexString(toFormat));
        }
        micip$blit(from, to, GL_DEPTH_BUFFER_BIT);
        // GL rejects a depth blit between mismatched depth formats. Cancelled only when the blit
        // raised no error, so the original copy is skipped only when the blit has replaced it.
        if (glGetError() == GL_NO_ERROR) {
            ci.cancel();
        }
    }

    @Inject(method = "copyColor", at = @At("HEAD"), cancellable = true)
    private static void micip$colorByBlitWhenFormatsDiffer(RenderTarget from, RenderTarget to, CallbackInfo ci) {
        int fromFormat = micip$internalFormat(from.getColorTextureId());
        int toFormat = micip$internalFormat(to.getColorTextureId());
        if (fromFormat == toFormat) {
            return;
        }
        if (!micip$loggedColor) {
            micip$loggedColor = true;
            micip$LOG.info("[Make it Compatible] Immersive Portals x Iris: colour formats differ "
                    + "(0x{} vs 0x{}); copying colour by framebuffer blit instead of glCopyImageSubData.",
                    Integer.toHexString(fromFormat), Integer.toHexString(toFormat));
        }
        micip$blit(from, to, GL_COLOR_BUFFER_BIT);
        ci.cancel();
    }
}
