/*
 * Per-bone hook for a GeckoLib renderer's bone traversal during a TARDIS phase. It reads the
 * shared TardisPhaseRender active/layer state and the emissive glow-pass flag. The boolean result
 * tells the caller whether to skip its own rendering of the bone. In the glow pass the whole bone
 * goes to the emissive renderer, and the shell pass only suppresses door panel bones. The doors
 * pass pushes each bone's matrix: non-door bones just recurse into their children, so nested door
 * panels are still reached, while door bones draw their cubes and children with a phasing render
 * type on their own texture atlas.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * GeckoLib bone hook for phasing TARDIS models.
 *
 * <ul>
 *   <li>{@link TardisPhaseRender.Layer#GLOW} (or the emissive glow pass) — bone drawn through
 *   {@link TardisEmissiveRender#renderGlowBone}</li>
 *   <li>{@link TardisPhaseRender.Layer#SHELL} — door bones skipped, other bones left to the caller</li>
 *   <li>{@link TardisPhaseRender.Layer#DOORS} — door bones drawn with the phasing render type;
 *   other bones only pass through to their children</li>
 * </ul>
 */
public final class TardisPhaseBody {

    /**
     * Static-only utility; never instantiated.
     */
    private TardisPhaseBody() {
    }

    /**
     * @return true when the caller must not render this bone in the body pass.
     */
    public static <T extends GeoAnimatable> boolean handleBone(
            GeoRenderer<T> renderer,
            PoseStack poseStack,
            T animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            int colour,
            ResourceLocation shellTex,
            @Nullable ResourceLocation doorsTex,
            @Nullable Runnable beforePrepMatrix) {
        // Outside phasing the hook returns false, so the caller renders every bone normally.
        if (!TardisPhaseRender.active()) {
            return false;
        }

        TardisPhaseRender.Layer layer = TardisPhaseRender.layer();
        boolean isDoor = TardisDoorBones.isDoorPanelBone(bone);

        // Checked before the layer cases, so an emissive glow pass takes over whatever layer is
        // set.
        if (layer == TardisPhaseRender.Layer.GLOW || TardisEmissiveRender.glowPass()) {
            TardisEmissiveRender.renderGlowBone(renderer, poseStack, animatable, bone, renderType,
                    bufferSource, buffer, isReRender, partialTick, packedOverlay, colour,
                    shellTex, doorsTex);
            return true;
        }

        // Shell pass: door panels return true and stay hidden; every other bone returns false and
        // is drawn by the caller.
        if (layer == TardisPhaseRender.Layer.SHELL) {
            if (isDoor) {
                return true;
            }
            return false;
        }

        // Any layer other than the three handled ones leaves the bone to the caller.
        if (layer != TardisPhaseRender.Layer.DOORS) {
            return false;
        }

        // Runs before the push, so the callback can adjust the pose stack the bone matrix builds
        // on.
        if (beforePrepMatrix != null) {
            beforePrepMatrix.run();
        }
        // This push is matched by a pop on both return paths below.
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, bone);

        // A non-door bone's own cubes are not drawn in the doors pass, but its children are still
        // visited with the caller's render type and buffer, because door panels may sit below it.
        if (!isDoor) {
            for (GeoBone child : bone.getChildBones()) {
                renderer.renderRecursively(poseStack, animatable, child, renderType, bufferSource,
                        buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
            }
            poseStack.popPose();
            return true;
        }

        // Each door bone picks its atlas from the shell or door texture; doorsTex may be null.
        ResourceLocation doorAtlas = TardisDoorBones.atlasForBone(bone, shellTex, doorsTex);
        RenderType doorType = TardisPhaseRenderType.phasing(doorAtlas);
        // The buffer comes from the phasing render type and goes through the renderer's refresh
        // check for re-renders.
        VertexConsumer doorBuf = renderer.checkAndRefreshBuffer(
                isReRender, bufferSource.getBuffer(doorType), bufferSource, doorType);
        renderer.renderCubesOfBone(poseStack, bone, doorBuf, packedLight, packedOverlay, colour);
        // Children get the phasing type and buffer too, so sub-bones of a door phase along with
        // it.
        renderer.renderChildBones(poseStack, animatable, bone, doorType, bufferSource, doorBuf,
                isReRender, partialTick, packedLight, packedOverlay, colour);

        poseStack.popPose();
        return true;
    }
}
