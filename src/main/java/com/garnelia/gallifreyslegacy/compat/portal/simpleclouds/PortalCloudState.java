/*
 * Shared client-side state and helpers that let Simple Clouds draw clouds and weather inside
 * Immersive Portals secondary passes. It records when a portal pass last ran and caches whether
 * Vivecraft is loaded; when it is, every per-pass step is bypassed. It also remembers the main
 * view's render target and keeps a stack of renderer fields saved for each pass. pushPerPassState
 * and popPerPassState must pair in nested order, and onMainPassBegin empties the stack.
 * captureRealMainTarget supplies the target that runCloudStage later lends the live buffers to.
 */
package com.garnelia.gallifreyslegacy.compat.portal.simpleclouds;

import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.mixin.RenderTargetIdsAccessor;
import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.mixin.SimpleCloudsRendererFieldsAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.fml.ModList;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.WorldRenderInfo;

public final class PortalCloudState {

    /**
     * Window of 250 ms: portalsRecentlyRendered stays true for that long after the last noted
     * portal pass.
     */
    private static final long PORTAL_WINDOW_NANOS = 250_000_000L;

    /**
     * Long.MIN_VALUE means no portal pass has been noted yet.
     */
    private static long lastPortalPassNanos = Long.MIN_VALUE;

    private static Boolean vivecraftLoaded;

    public static void notePortalPass() {
        lastPortalPassNanos = System.nanoTime();
    }

    public static boolean portalsRecentlyRendered() {
        // The sentinel check is needed because nanoTime() minus Long.MIN_VALUE overflows, and the
        // wrapped result can fall under the window and report a pass that never happened.
        return lastPortalPassNanos != Long.MIN_VALUE
                && System.nanoTime() - lastPortalPassNanos < PORTAL_WINDOW_NANOS;
    }

    public static boolean isSecondaryWorldPass() {
        return PortalRendering.isRendering() || WorldRenderInfo.isRendering();
    }

    public static boolean isVivecraftLoaded() {
        if (vivecraftLoaded == null) {
            ModList mods = ModList.get();
            // A null ModList returns false without caching anything, so the lookup is tried again
            // on the next call.
            if (mods == null) {
                return false;
            }
            vivecraftLoaded = mods.isLoaded("vivecraft");
        }
        return vivecraftLoaded;
    }

    /**
     * The main render target as of the last capture made while a level was loaded; runCloudStage
     * compares it with the target in force during a secondary pass.
     */
    private static RenderTarget mainViewTarget;

    public static void captureRealMainTarget() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            mainViewTarget = mc.getMainRenderTarget();
        }
    }

    /**
     * True only inside the secondary-pass branch of runCloudStage. It is saved and restored there,
     * so nested calls keep the outer value.
     */
    private static boolean inPortalCloudStage;

    /**
     * Returns false outside that stage or for any other target; inside the stage, both the
     * captured target and the current main target qualify.
     */
    public static boolean shouldSkipMainTargetClear(final RenderTarget target) {
        return inPortalCloudStage
                && (target == mainViewTarget
                || target == Minecraft.getInstance().getMainRenderTarget());
    }

    /**
     * Dropping leftover snapshots stops an unmatched push from an earlier frame from being
     * restored into a later pass.
     */
    public static void onMainPassBegin() {
        PASS_STATE.clear();
    }

    /**
     * Snapshots fog start and end, the cull frustum and the pipeline. The renderer must implement
     * the accessor interface, or the cast throws.
     */
    public static void pushPerPassState(final Object renderer) {
        if (isVivecraftLoaded()) {
            return;
        }
        SimpleCloudsRendererFieldsAccessor fields = (SimpleCloudsRendererFieldsAccessor) renderer;
        PASS_STATE.push(new PassSnapshot(
                fields.mic$getFogStart(),
                fields.mic$getFogEnd(),
                fields.mic$getCullFrustum(),
                fields.mic$getRenderPipelineThisPass()));
    }

    public static void popPerPassState(final Object renderer) {
        if (isVivecraftLoaded()) {
            return;
        }
        // An empty stack restores nothing, so a pop without a matching push is ignored.
        if (PASS_STATE.isEmpty()) {
            return;
        }
        PassSnapshot saved = PASS_STATE.pop();
        SimpleCloudsRendererFieldsAccessor fields = (SimpleCloudsRendererFieldsAccessor) renderer;
        fields.mic$setFogStart(saved.fogStart());
        fields.mic$setFogEnd(saved.fogEnd());
        fields.mic$setCullFrustum(saved.cullFrustum());
        fields.mic$setRenderPipelineThisPass(saved.pipeline());

        CloudMeshGenerator generator = ((SimpleCloudsRenderer) renderer).getMeshGenerator();
        // The cull distance is reset from the restored fog end, so a fog end of 512 gives 64; a
        // fog end of zero or below leaves the generator unchanged.
        if (generator != null && saved.fogEnd() > 0.0F) {
            generator.setCullDistance(saved.fogEnd() / 8.0F);
        }
    }

    /**
     * Main-pass and Vivecraft calls just run the stage. In a secondary pass, clip plane 0 is
     * turned off and the stage flag is set. The stage then runs only if the current main target is
     * the one bound for drawing, and it either is the captured target or matches its width and
     * height.
     */
    public static void runCloudStage(final Runnable stage) {
        if (!isSecondaryWorldPass() || isVivecraftLoaded()) {
            stage.run();
            return;
        }
        notePortalPass();

        final boolean clipWasEnabled = GL11.glIsEnabled(GL11.GL_CLIP_PLANE0);
        if (clipWasEnabled) {
            GL11.glDisable(GL11.GL_CLIP_PLANE0);
        }
        final boolean wasInStage = inPortalCloudStage;
        inPortalCloudStage = true;

        try {
            final RenderTarget live = Minecraft.getInstance().getMainRenderTarget();
            final int boundFb = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            // If the live target is not the bound draw framebuffer, the stage is skipped for this
            // pass. The return still reaches the outer finally, which restores the flag and the
            // clip plane.
            if (live == null || live.frameBufferId != boundFb) {
                return;
            }
            RenderTarget baked = mainViewTarget;
            if (baked == live) {
                stage.run();
                return;
            }
            // Only width and height stay the captured target's own during the swap, so a size
            // mismatch would pair them with buffers of another size; the stage is skipped instead.
            if (baked == null || live.width != baked.width || live.height != baked.height) {
                return;
            }

            // Temporarily point the captured main target at the live target's buffers while the stage runs.
            final RenderTargetIdsAccessor bakedIds = (RenderTargetIdsAccessor) baked;
            final int savedFb = baked.frameBufferId;
            final int savedColor = bakedIds.mic$getColorTextureId();
            final int savedDepth = bakedIds.mic$getDepthBufferId();
            final int savedViewWidth = baked.viewWidth;
            final int savedViewHeight = baked.viewHeight;

            baked.frameBufferId = live.frameBufferId;
            bakedIds.mic$setColorTextureId(live.getColorTextureId());
            bakedIds.mic$setDepthBufferId(live.getDepthTextureId());
            baked.viewWidth = live.viewWidth;
            baked.viewHeight = live.viewHeight;
            try {
                stage.run();
            } finally {
                baked.frameBufferId = savedFb;
                bakedIds.mic$setColorTextureId(savedColor);
                bakedIds.mic$setDepthBufferId(savedDepth);
                baked.viewWidth = savedViewWidth;
                baked.viewHeight = savedViewHeight;
                // Whatever the stage bound, the live target is left bound for writing, with its
                // viewport.
                live.bindWrite(true);
            }
        } finally {
            inPortalCloudStage = wasInStage;
            if (clipWasEnabled) {
                GL11.glEnable(GL11.GL_CLIP_PLANE0);
            }
        }
    }

    /**
     * Same gating as runCloudStage, but only the clip plane is lifted; there is no target swap and
     * no stage flag.
     */
    public static void runWeatherStage(final Runnable stage) {
        if (!isSecondaryWorldPass() || isVivecraftLoaded()) {
            stage.run();
            return;
        }
        notePortalPass();

        final boolean clipWasEnabled = GL11.glIsEnabled(GL11.GL_CLIP_PLANE0);
        if (clipWasEnabled) {
            GL11.glDisable(GL11.GL_CLIP_PLANE0);
        }
        try {
            stage.run();
        } finally {
            if (clipWasEnabled) {
                GL11.glEnable(GL11.GL_CLIP_PLANE0);
            }
        }
    }

    private PortalCloudState() {
    }

    /**
     * Fields saved by pushPerPassState and written back by popPerPassState.
     */
    private record PassSnapshot(float fogStart, float fogEnd,
                                Frustum cullFrustum,
                                CloudsRenderPipeline pipeline) {
    }

    /**
     * Last in, first out, so the innermost nested pass is restored first.
     */
    private static final Deque<PassSnapshot> PASS_STATE = new ArrayDeque<>();
}
