package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.garnelia.gallifreyslegacy.model.TardisEmissiveTextures;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Two-pass emission: flush the diffuse body, then draw the texture's glowmask at full bright
 * via {@link RenderType#eyes} (or the phasing type while a phase session is active).
 *
 * <p>{@link #end()} clears the per-thread glow pass; {@link #endFrame()} clears the doorway eyes overlay.
 */
public final class TardisEmissiveRender {
    /**
     * Per-thread flag, so a glow pass begun on one thread never changes how another thread renders
     * bones. Starts false.
     */
    private static final ThreadLocal<Boolean> GLOW_PASS = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ThreadLocal<Boolean> PREFER_EYES = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Shared across threads and set only by begin(true). end() leaves it set; only endFrame()
     * clears it, so it outlives the glow pass that armed it.
     */
    private static volatile boolean overlayFlushArmed;

    private TardisEmissiveRender() {
    }

    public static boolean glowPass() {
        return Boolean.TRUE.equals(GLOW_PASS.get());
    }

    /** True while the eyes overlay is armed for this frame, or the current glow pass prefers {@link RenderType#eyes}. */
    public static boolean overlayGlowPass() {
        // The armed overlay flag alone is enough, even after end() has cleared this thread's glow
        // pass.
        return overlayFlushArmed || (glowPass() && Boolean.TRUE.equals(PREFER_EYES.get()));
    }

    public static void begin() {
        begin(false);
    }

    /**
     * @param keepSpiderEyesThroughFlush when true, glow bones use {@link RenderType#eyes} even while phasing,
     *                                   and {@link #overlayGlowPass()} stays armed until {@link #endFrame()}.
     */
    public static void begin(boolean keepSpiderEyesThroughFlush) {
        GLOW_PASS.set(true);
        // Always overwritten, so begin() after begin(true) on the same thread drops the eyes
        // preference. It does not disarm the frame overlay.
        PREFER_EYES.set(keepSpiderEyesThroughFlush);
        if (keepSpiderEyesThroughFlush) {
            overlayFlushArmed = true;
        }
    }

    public static void beginEyesFlush() {
        begin(true);
    }

    public static void end() {
        GLOW_PASS.set(false);
        PREFER_EYES.set(false);
    }

    public static void endFrame() {
        overlayFlushArmed = false;
    }

    public static void flushBodyBeforeGlow(MultiBufferSource bufferSource) {
        // An immediate source is flushed directly. Any other source is left untouched, and the
        // client's main buffer source is flushed instead.
        if (bufferSource instanceof MultiBufferSource.BufferSource immediate) {
            immediate.endBatch();
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc != null) {
            mc.renderBuffers().bufferSource().endBatch();
        }
    }

    public static void flushRenderType(MultiBufferSource bufferSource, RenderType type) {
        // A null type means there is nothing to flush, so this does nothing.
        if (type == null) {
            return;
        }
        if (bufferSource instanceof MultiBufferSource.BufferSource immediate) {
            immediate.endBatch(type);
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc != null) {
            mc.renderBuffers().bufferSource().endBatch(type);
        }
    }

    @Nullable
    public static RenderType typeForTexture(@Nullable ResourceLocation texture) {
        // Null tells the caller this texture has no glowmask and the fallback path is needed.
        if (!TardisEmissiveTextures.hasGlowmask(texture)) {
            return null;
        }
        return RenderType.eyes(TardisEmissiveTextures.glowmaskOf(texture));
    }

    @Nullable
    public static RenderType phasingTypeForTexture(@Nullable ResourceLocation texture) {
        if (!TardisEmissiveTextures.hasGlowmask(texture)) {
            return null;
        }
        return TardisPhaseRenderType.phasing(TardisEmissiveTextures.glowmaskOf(texture));
    }

    public static int fullBright() {
        return LightTexture.FULL_BRIGHT;
    }

    /**
     * Draw the glowmask pass for this bone and its children. When the bone's atlas has no glowmask,
     * only the children are rendered, using the fallback type and buffer.
     */
    public static <T extends GeoAnimatable> void renderGlowBone(GeoRenderer<T> renderer, PoseStack poseStack,
            T animatable, GeoBone bone, RenderType fallbackType, MultiBufferSource bufferSource,
            VertexConsumer fallbackBuffer, boolean isReRender, float partialTick,
            int packedOverlay, int colour, ResourceLocation shellTex, @Nullable ResourceLocation doorsTex) {
        ResourceLocation atlas = TardisDoorBones.atlasForBone(bone, shellTex, doorsTex);
        // An eyes preference beats an active phase session. Without it, phasing uses the
        // translucent phasing type so the glow fades with the body.
        RenderType glowType = Boolean.TRUE.equals(PREFER_EYES.get())
                ? typeForTexture(atlas)
                : (TardisPhaseRender.active() ? phasingTypeForTexture(atlas) : typeForTexture(atlas));
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, bone);
        if (glowType != null) {
            // Wrap clip + cloak so the glowmask follows the doorway clip and the cloak sweep.
            VertexConsumer glowBuf = clipIfDest(bufferSource.getBuffer(glowType));
            glowBuf = renderer.checkAndRefreshBuffer(isReRender, glowBuf, bufferSource, glowType);
            glowBuf = TardisCloakFx.wrap(glowBuf);
            // Cubes are lit at full bright instead of the incoming light, which is what makes the
            // glowmask emissive.
            renderer.renderCubesOfBone(poseStack, bone, glowBuf, fullBright(), packedOverlay, colour);
            renderer.renderChildBones(poseStack, animatable, bone, glowType, bufferSource, glowBuf,
                    isReRender, partialTick, fullBright(), packedOverlay, colour);
        } else {
            // This bone's own cubes are skipped, but the children still recurse because any of
            // them may sit on a glowmask atlas.
            renderer.renderChildBones(poseStack, animatable, bone, fallbackType, bufferSource, fallbackBuffer,
                    isReRender, partialTick, fullBright(), packedOverlay, colour);
        }
        poseStack.popPose();
    }

    private static VertexConsumer clipIfDest(VertexConsumer buffer) {
        // The doorway clip wrapper is applied only with the dedicated clip shader and a known
        // world frame. Otherwise the buffer is returned as is.
        if (!TardisDoorwayGeoCull.useDedicatedClipShader()) {
            return buffer;
        }
        TardisDoorwayGeoCull.DoorRect frame = TardisDoorwayGeoCull.worldFrame();
        if (frame == null) {
            return buffer;
        }
        return new TardisDoorwayClipVertexConsumer(buffer, frame);
    }
}
