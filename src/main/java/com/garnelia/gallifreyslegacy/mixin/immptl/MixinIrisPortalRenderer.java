/*
 * Changes how the portal renderer's Iris path draws nested portal layers. Inside doMainRenderings
 * it keeps the current render mode instead of switching to compatibility mode, drops the chat
 * notice, and replaces the depth-only framebuffer blit with a shader draw. That draw writes scene
 * depth into the currently bound draw framebuffer, then replays the captured portal occluders for
 * the current layer. The static program, VAO and VBO are built lazily on the first depth copy and
 * rebuilt if the program stops being a valid GL object. Further hooks composite door particles,
 * cabin smoke and the flash picture, and draw the portal picture with blending off.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.CloisterFlash;
import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;
import com.garnelia.gallifreyslegacy.client.renderer.PortalOccluderCapture;
import com.garnelia.gallifreyslegacy.compat.iris.IrisSceneDepth;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.compat.iris_compatibility.IrisPortalRenderer;
import qouteall.imm_ptl.core.render.MyRenderHelper;
import qouteall.imm_ptl.core.render.SecondaryFrameBuffer;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Target names are used exactly as written, with no remapping, so every method and field string
 * below must match the renderer's own names.
 */
@Mixin(value = IrisPortalRenderer.class, remap = false)
public class MixinIrisPortalRenderer {
    /**
     * Deferred framebuffers of the target renderer, indexed by portal layer; the particle hook
     * checks both the index and each element for null before using one.
     */
    @Shadow private SecondaryFrameBuffer[] deferredFbs;

    /**
     * Receives the four colour write-mask flags, one byte per channel, from glGetBooleanv; it is
     * reused for every copy and cleared before each query.
     */
    @Unique private static final ByteBuffer COLOR_MASK = BufferUtils.createByteBuffer(4);
    /**
     * Receives the viewport as x, y, width, height before the copy changes it, so the finally
     * block can restore it.
     */
    @Unique private static final IntBuffer VIEWPORT = BufferUtils.createIntBuffer(4);
    /**
     * Handle of the linked depth-copy program; 0 means it has not been built yet or the build
     * failed.
     */
    @Unique private static int gallifreys$depthProgram;
    /**
     * Vertex array and buffer holding the single covering triangle; they are created together with
     * the program and deleted together when the program is found invalid.
     */
    @Unique private static int gallifreys$vao;
    @Unique private static int gallifreys$vbo;
    /**
     * Once set, the build is not tried again: the reset below only runs while a nonzero program
     * exists, so every later copy returns false and falls back to the blit.
     */
    @Unique private static boolean gallifreys$depthProgramFailed;

    @Redirect(
            method = "doMainRenderings",
            at = @At(
                    value = "FIELD",
                    target = "Lqouteall/imm_ptl/core/IPGlobal;renderMode:Lqouteall/imm_ptl/core/IPGlobal$RenderMode;",
                    opcode = Opcodes.PUTSTATIC
            ),
            remap = false
    )
    private void gallifreys$keepStencil(IPGlobal.RenderMode mode) {
        // Writes that would switch to compatibility mode are discarded, so renderMode keeps
        // whatever value it already had; every other mode is stored as usual.
        if (mode == IPGlobal.RenderMode.compatibility) {
            return;
        }
        IPGlobal.renderMode = mode;
    }

    /**
     * Every printChat call inside doMainRenderings is replaced by this empty body, so the message
     * is never shown.
     */
    @Redirect(
            method = "doMainRenderings",
            at = @At(
                    value = "INVOKE",
                    target = "Lqouteall/imm_ptl/core/CHelper;printChat(Ljava/lang/String;)V"
            ),
            remap = false
    )
    private void gallifreys$silenceCompatChat(String message) {
    }

    @Redirect(
            method = "doMainRenderings",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/opengl/GL30;glBlitFramebuffer(IIIIIIIIII)V"
            ),
            remap = false
    )
    private void gallifreys$blitSceneDepth(
            int srcX0, int srcY0, int srcX1, int srcY1,
            int dstX0, int dstY0, int dstX1, int dstY1,
            int mask, int filter
    ) {
        // Only a mask of exactly GL_DEPTH_BUFFER_BIT is taken over; a colour blit, or a combined
        // colour and depth mask such as 0x4100, goes through unchanged.
        if (mask != GL11.GL_DEPTH_BUFFER_BIT) {
            GL30.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter);
            return;
        }

        // The source rectangle is not used here: the shader samples the depth textures at the
        // destination coordinates, and it draws into whichever draw framebuffer the blit would
        // have written to.
        int layer = gallifreys$portalLayer();
        int[] depths = gallifreys$depthsForLayer(layer);
        if (depths[0] == 0 || !gallifreys$copyDepth(depths[0], depths[1], dstX0, dstY0, dstX1, dstY1)) {
            // No usable depth texture or shader: fall back to the original blit.
            GL30.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter);
        }
        // Occluders are replayed after the depth is in place, whether it came from the shader copy
        // or from the fallback blit.
        PortalOccluderCapture.replay(layer);
    }

    /**
     * Writes depth from depthTex, raised to the larger of it and extraTex where that texture has a
     * size, into the rectangle x0,y0 to x1,y1 of the bound draw framebuffer. It draws one triangle
     * with colour writes off and the depth test set to always pass. It returns false, drawing
     * nothing, when there is no program, the rectangle is empty or the primary texture has no
     * size. All GL state it touches is restored in the finally block on every exit path.
     */
    @Unique
    private static boolean gallifreys$copyDepth(
            int depthTex, int extraTex, int x0, int y0, int x1, int y1
    ) {
        int program = gallifreys$depthProgram();
        // An empty or inverted rectangle, for example x0 = x1 = 0, returns false before any state
        // is read, so the caller does a plain blit.
        if (program == 0 || x1 <= x0 || y1 <= y0) {
            return false;
        }

        // Snapshot everything the copy changes, before the first change, so the finally block can
        // put it back exactly.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        COLOR_MASK.clear();
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, COLOR_MASK);
        VIEWPORT.clear();
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, VIEWPORT);

        // These start at 0 or false so that, if the try block stops early, the finally block
        // undoes only the steps that actually ran.
        int compare = 0;
        int extraCompare = 0;
        int previousTex = 0;
        int previousExtra = 0;
        boolean compareChanged = false;
        boolean extraCompareChanged = false;
        boolean extraBound = false;

        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            previousTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
            // With a compare mode set, sampling a depth texture yields a comparison result instead
            // of the stored depth, so the mode is switched to none (0) for the draw and restored
            // afterwards.
            compare = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL20.GL_TEXTURE_COMPARE_MODE);
            if (compare != 0) {
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL20.GL_TEXTURE_COMPARE_MODE, 0);
                compareChanged = true;
            }
            int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // A level-0 width or height of 0 means the texture has no storage; the finally block
            // still restores the binding before the caller falls back.
            if (width <= 0 || height <= 0) {
                return false;
            }
            int extraWidth = width;
            int extraHeight = height;
            int useExtra = extraTex;
            // The extra texture goes on unit 1. If it has no size it stays bound, so the finally
            // block can restore it, but useExtra becomes 0 and the shader ignores it.
            if (extraTex != 0) {
                GL13.glActiveTexture(GL13.GL_TEXTURE1);
                previousExtra = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                extraBound = true;
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, extraTex);
                extraCompare = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL20.GL_TEXTURE_COMPARE_MODE);
                if (extraCompare != 0) {
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL20.GL_TEXTURE_COMPARE_MODE, 0);
                    extraCompareChanged = true;
                }
                extraWidth = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
                extraHeight = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
                if (extraWidth <= 0 || extraHeight <= 0) {
                    useExtra = 0;
                }
            }

            // Binds the framebuffer that was bound when the blit was requested, which is the
            // blit's destination, as the draw target.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            // The viewport equals the destination rectangle, so the covering triangle fills
            // exactly that area; for example, 0,0 to 1920,1080 gives a 1920 by 1080 viewport.
            GL11.glViewport(x0, y0, x1 - x0, y1 - y0);
            // Stencil and scissor are turned off so every pixel of the rectangle is written. The
            // depth test must be enabled, because GL writes no depth while it is disabled, and
            // ALWAYS makes each fragment pass.
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_ALWAYS);
            GL11.glDepthMask(true);
            GL11.glColorMask(false, false, false, false);

            GL20.glUseProgram(program);
            // Destination coordinates divided by texture size give the sampled area; for example,
            // x0 = 0 and x1 = 960 on a 1920-wide texture map to u from 0 to 0.5.
            int uv = GL20.glGetUniformLocation(program, "UvRect");
            if (uv >= 0) {
                GL20.glUniform4f(
                        uv,
                        (float) x0 / width,
                        (float) y0 / height,
                        (float) x1 / width,
                        (float) y1 / height
                );
            }
            int uvExtra = GL20.glGetUniformLocation(program, "UvRectExtra");
            if (uvExtra >= 0) {
                // The extra depth texture may differ in size, so it gets its own UV rectangle.
                GL20.glUniform4f(
                        uvExtra,
                        (float) x0 / extraWidth,
                        (float) y0 / extraHeight,
                        (float) x1 / extraWidth,
                        (float) y1 / extraHeight
                );
            }
            // A location of -1 means the shader has no such active uniform, and the set is
            // skipped. The units 0 and 1 match the glActiveTexture calls above.
            int sampler = GL20.glGetUniformLocation(program, "Depth");
            if (sampler >= 0) {
                GL20.glUniform1i(sampler, 0);
            }
            int extraSampler = GL20.glGetUniformLocation(program, "DepthExtra");
            if (extraSampler >= 0) {
                GL20.glUniform1i(extraSampler, 1);
            }
            int hasExtra = GL20.glGetUniformLocation(program, "HasExtra");
            if (hasExtra >= 0) {
                // HasExtra is 1 only when an extra texture was given and has a nonzero size.
                GL20.glUniform1i(hasExtra, useExtra != 0 ? 1 : 0);
            }
            GL30.glBindVertexArray(gallifreys$vao);
            // Three vertices from the VAO form the single triangle that covers the whole viewport.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            return true;
        } finally {
            // Compare mode is a parameter of the bound texture, so each depth texture is bound
            // again on its own unit to restore the mode, before that unit's previous binding is
            // put back.
            if (compareChanged) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
                GL11.glTexParameteri(
                        GL11.GL_TEXTURE_2D,
                        GL20.GL_TEXTURE_COMPARE_MODE,
                        compare
                );
            }
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTex);
            if (extraBound) {
                if (extraCompareChanged) {
                    GL13.glActiveTexture(GL13.GL_TEXTURE1);
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, extraTex);
                    GL11.glTexParameteri(
                            GL11.GL_TEXTURE_2D,
                            GL20.GL_TEXTURE_COMPARE_MODE,
                            extraCompare
                    );
                }
                GL13.glActiveTexture(GL13.GL_TEXTURE1);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousExtra);
            }
            // The active unit is restored only after the per-unit bindings, which needed units 0
            // and 1 selected.
            GL30.glBindVertexArray(previousVao);
            GL20.glUseProgram(previousProgram);
            GL13.glActiveTexture(previousActive);
            GL11.glViewport(
                    VIEWPORT.get(0), VIEWPORT.get(1),
                    VIEWPORT.get(2), VIEWPORT.get(3)
            );
            GL11.glColorMask(
                    COLOR_MASK.get(0) != 0,
                    COLOR_MASK.get(1) != 0,
                    COLOR_MASK.get(2) != 0,
                    COLOR_MASK.get(3) != 0
            );
            GL11.glDepthMask(depthMask);
            GL11.glDepthFunc(depthFunc);
            gallifreys$setEnabled(GL11.GL_DEPTH_TEST, depthTest);
            gallifreys$setEnabled(GL11.GL_STENCIL_TEST, stencil);
            gallifreys$setEnabled(GL11.GL_SCISSOR_TEST, scissor);
            gallifreys$setEnabled(GL11.GL_CULL_FACE, cull);
            gallifreys$setEnabled(GL11.GL_BLEND, blend);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        }
    }

    @Unique
    private static void gallifreys$setEnabled(int cap, boolean enabled) {
        if (enabled) {
            GL11.glEnable(cap);
        } else {
            GL11.glDisable(cap);
        }
    }

    /**
     * Returns the depth-copy program, building it and its vertex data on first use. It returns 0
     * after a failed build.
     */
    @Unique
    private static int gallifreys$depthProgram() {
        // glIsProgram returns false for a handle that is no longer a live program, so the cached
        // handle and its vertex objects are discarded and built again below.
        if (gallifreys$depthProgram != 0 && !GL20.glIsProgram(gallifreys$depthProgram)) {
            // The program is no longer valid; drop all depth-copy objects and rebuild them.
            gallifreys$depthProgram = 0;
            gallifreys$depthProgramFailed = false;
            if (gallifreys$vao != 0) {
                GL30.glDeleteVertexArrays(gallifreys$vao);
                gallifreys$vao = 0;
            }
            if (gallifreys$vbo != 0) {
                GL30.glDeleteBuffers(gallifreys$vbo);
                gallifreys$vbo = 0;
            }
        }
        if (gallifreys$depthProgram != 0 || gallifreys$depthProgramFailed) {
            return gallifreys$depthProgram;
        }

        // Position runs from -1 to 1 and is remapped to 0 to 1, then interpolated inside the UV
        // rectangles. At the viewport's right edge, clip x = 1 gives base x = 1 and so UvRect.z;
        // the vertex at x = 3 lies outside the viewport and is clipped.
        String vertex = """
                #version 150
                in vec2 Position;
                uniform vec4 UvRect;
                uniform vec4 UvRectExtra;
                out vec2 vUv;
                out vec2 vUvExtra;
                void main() {
                  vec2 base = Position * 0.5 + 0.5;
                  vUv = mix(UvRect.xy, UvRect.zw, base);
                  vUvExtra = mix(UvRectExtra.xy, UvRectExtra.zw, base);
                  gl_Position = vec4(Position, 0.0, 1.0);
                }
                """;
        // Writes only gl_FragDepth and no colour, keeping the larger of the two depth samples when
        // HasExtra is nonzero.
        String fragment = """
                #version 150
                uniform sampler2D Depth;
                uniform sampler2D DepthExtra;
                uniform int HasExtra;
                in vec2 vUv;
                in vec2 vUvExtra;
                void main() {
                  float depth = texture(Depth, vUv).r;
                  if (HasExtra != 0) {
                    depth = max(depth, texture(DepthExtra, vUvExtra).r);
                  }
                  gl_FragDepth = depth;
                }
                """;
        int vs = gallifreys$compile(GL20.GL_VERTEX_SHADER, vertex);
        int fs = gallifreys$compile(GL20.GL_FRAGMENT_SHADER, fragment);
        // A failed stage marks the build as failed, so no program is created and later calls
        // return 0 straight away.
        if (vs == 0 || fs == 0) {
            gallifreys$depthProgramFailed = true;
            return 0;
        }
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        // Position must be bound to attribute 0 before linking, because the vertex data below is
        // attached to index 0.
        GL20.glBindAttribLocation(program, 0, "Position");
        GL20.glLinkProgram(program);
        // The shader objects are deleted right after linking; the linked program keeps working
        // without them.
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            TardisMod.LOGGER.debug("Portal depth copy shader failed: {}",
                    GL20.glGetProgramInfoLog(program));
            GL20.glDeleteProgram(program);
            gallifreys$depthProgramFailed = true;
            return 0;
        }

        // Three vertices, (-1,-1), (3,-1) and (-1,3), two floats each, hence an 8-byte stride.
        // Both bindings are reset to 0 afterwards so later GL calls cannot change this VAO.
        gallifreys$vao = GL30.glGenVertexArrays();
        gallifreys$vbo = GL30.glGenBuffers();
        GL30.glBindVertexArray(gallifreys$vao);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, gallifreys$vbo);
        FloatBuffer verts = BufferUtils.createFloatBuffer(6);
        verts.put(new float[]{-1f, -1f, 3f, -1f, -1f, 3f}).flip();
        GL15.glBufferData(GL30.GL_ARRAY_BUFFER, verts, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 8, 0L);
        GL30.glBindVertexArray(0);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, 0);

        gallifreys$depthProgram = program;
        return program;
    }

    /**
     * Returns the compiled shader handle, or 0 after logging the info log at debug level and
     * deleting the failed shader.
     */
    @Unique
    private static int gallifreys$compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            TardisMod.LOGGER.debug("Portal depth copy stage failed: {}",
                    GL20.glGetShaderInfoLog(shader));
            GL20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Any throwable is mapped to layer 0, the outermost world, so the callers skip their
     * nested-layer handling.
     */
    @Unique
    private static int gallifreys$portalLayer() {
        try {
            return PortalRendering.getPortalLayer();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns 0 when the main render target or its depth texture cannot be read, which makes the
     * caller prefer the Iris depth.
     */
    @Unique
    private static int gallifreys$viewDepthTexture() {
        try {
            // Depth texture of the main render target.
            return Minecraft.getInstance().getMainRenderTarget().getDepthTextureId();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns {primary, extra} texture handles, with 0 meaning none. On a nested layer whose Iris
     * depth is not fresh, only the view depth is used, with Iris as the fallback. Otherwise Iris
     * comes first, and the view depth is added as extra when it differs. For example, iris 5 and
     * view 7 give {5, 7}; iris 0 and view 7 give {7, 0}; iris equal to view gives {5, 0}.
     */
    @Unique
    private static int[] gallifreys$depthsForLayer(int layer) {
        int iris = IrisSceneDepth.depthTexture();
        int view = gallifreys$viewDepthTexture();
        if (layer > 0 && !IrisSceneDepth.freshFor(layer)) {
            return new int[] { view != 0 ? view : iris, 0 };
        }
        int primary = iris != 0 ? iris : view;
        int extra = view != 0 && view != primary ? view : 0;
        return new int[] { primary, extra };
    }

    /**
     * After the main renderings of a nested portal layer, composite the nested door particles into
     * that layer's deferred framebuffer and rebind the main render target.
     */
    @Inject(
            method = "doMainRenderings",
            at = @At("RETURN"),
            remap = false
    )
    private void gallifreys$nestedDoorParticles(Matrix4f modelView, CallbackInfo ci) {
        int layer = gallifreys$portalLayer();
        // Layer 0 is the outermost world and has no nested deferred framebuffer; out-of-range or
        // empty slots are skipped too.
        if (layer <= 0 || deferredFbs == null || layer >= deferredFbs.length
                || deferredFbs[layer] == null) {
            return;
        }
        TardisPortalParticleFx.compositeNestedDoorParticles(layer, deferredFbs[layer].fb);
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
    }

    /**
     * Runs before the hand is drawn, so the hand appears over the composited smoke and flash; the
     * smoke is composited first and the flash picture over it.
     */
    @Inject(
            method = "onBeforeHandRendering",
            at = @At("HEAD"),
            remap = false
    )
    private void gallifreys$portalCabinSmoke(Matrix4f modelView, CallbackInfo ci) {
        TardisPortalParticleFx.compositePortalCabinSmoke();
        CloisterFlash.compositePortalPicture();
    }

    /**
     * Every screen-framebuffer draw in doRenderPortal passes blend as false, whatever the caller
     * asked for; writeAlpha is passed through unchanged.
     */
    @Redirect(
            method = "doRenderPortal",
            at = @At(
                    value = "INVOKE",
                    target = "Lqouteall/imm_ptl/core/render/MyRenderHelper;drawScreenFrameBuffer(Lcom/mojang/blaze3d/pipeline/RenderTarget;ZZ)V"
            ),
            remap = false
    )
    private void gallifreys$opaquePortalPicture(RenderTarget target, boolean blend, boolean writeAlpha) {
        // Draw the portal picture without blending.
        MyRenderHelper.drawScreenFrameBuffer(target, false, writeAlpha);
    }
}
