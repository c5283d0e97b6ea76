/*
 * Draws a falling or piloted TARDIS exterior through GeckoLib, adding cloak, phase-fade,
 * doorway-clip and glow handling on top of the base entity renderer. render pushes a cloak context
 * and samples the phase fade for body alpha. It may then queue the entity for late drawing and
 * return, or open a phase session, a destination-shell clip and a scanner draw scope around
 * renderShifted, closing them in finally blocks. actuallyRender picks a cloak-sweep sequence
 * (measure, optional band, solid), a plain pass, or a phase shell-then-doors pass.
 * renderRecursively routes each bone to phase handling, the glow pass, door-panel handling or the
 * default path, while getRenderType and getRenderColor read the same static cloak and phase state
 * so the bone types match the pass.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.client.RealWorldFlightClient;
import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.garnelia.gallifreyslegacy.client.model.TardisFallingExteriorModel;
import com.garnelia.gallifreyslegacy.client.sound.TardisPhasePlayback;
import com.garnelia.gallifreyslegacy.compat.portalclip.ClipProgramBindHook;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.flight.FlightShellPose;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Renders the falling Tardis exterior using GeckoLib.
 */
public class TardisFallingExteriorRenderer extends GeoEntityRenderer<TardisFallingExteriorEntity> {

    public TardisFallingExteriorRenderer(EntityRendererProvider.Context context) {
        super(context, new TardisFallingExteriorModel());
        // The glow layer resolves the doors texture per entity from the exterior registry by type
        // id, so glowmasks can be found for the doors atlas as well as the shell.
        addRenderLayer(new TardisAutoGlowingGeoLayer<>(this,
                anim -> TardisExteriorRegistry.getOrDefault(anim.exteriorTypeId()).doorsTextureLocation()));
    }

    @Override
    public void render(TardisFallingExteriorEntity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The cloak context is pushed before anything else so hidden() can be queried, and the
        // outer finally pops it on every return path, including the early returns below.
        TardisCloakFx.push(entity.tardisId(), entity.cloaked(), liquidTestBounds(entity, partialTick),
                shellUp(entity, partialTick), partialTick);
        try {
            if (TardisCloakFx.hidden()) {
                return;
            }
            TardisPhaseFx.Sample sample = resolveSample(entity, partialTick);
            float alpha = sample.bodyAlpha();
            // Bodies at or below 0.001 alpha are skipped entirely; nothing is pushed apart from
            // the cloak context, which the finally still pops.
            if (alpha <= 0.001f) {
                return;
            }
            // Any nonzero phase counts as fading here; shouldUnify also weighs the tardis id and
            // current alpha before a phase session is opened.
            boolean phaseFading = entity.phase() != 0;
            boolean phaseActive = TardisPhaseRender.shouldUnify(entity.tardisId(), phaseFading, alpha);
            // Deferred entities are queued for the late phase pass and drawn later, so returning
            // here draws nothing this call.
            if (phaseActive && TardisPhaseLateRender.shouldDefer()) {
                TardisPhaseLateRender.queueFalling(entity);
                return;
            }
            // The same late queue is used when the liquid-side check says this shell's
            // interpolated bounds must be drawn after liquids.
            if (TardisShellLiquidSides.shouldDrawAfterLiquid(entity.level(), liquidTestBounds(entity, partialTick))) {
                TardisPhaseLateRender.queueFalling(entity);
                return;
            }
            if (phaseActive) {
                // Unified phase session around the full body/door/lamp pass.
                TardisPhaseRenderType.beginFadeFlush();
                TardisPhaseRender.begin(entity.tardisId(), sample.bodyAlpha(), sample.lampAlpha());
            }
            // The destination-shell and scanner scopes are opened in this order and closed in
            // reverse in the finally, then the phase session is ended last.
            TardisDoorwayGeoCull.beginDestShell(entity.tardisId(), entity.level(), bufferSource);
            ClipProgramBindHook.beginScannerShellDraw(bufferSource);
            try {
                renderShifted(entity, entityYaw, partialTick, poseStack,
                        TardisDoorwayGeoCull.maybeClipBuffers(bufferSource), packedLight);
            } finally {
                ClipProgramBindHook.endScannerShellDraw(bufferSource);
                TardisDoorwayGeoCull.endDestShell(bufferSource);
                if (phaseActive) {
                    TardisPhaseRender.end();
                }
            }
        } finally {
            TardisCloakFx.pop();
        }
    }

    /**
     * Piloted shells tilt the world up vector by their flight pose; every other shell reports
     * straight up, (0, 1, 0).
     */
    private static Vec3 shellUp(TardisFallingExteriorEntity entity, float partialTick) {
        if (entity instanceof TardisPilotedExteriorEntity pilot) {
            return FlightShellPose.of(pilot, partialTick).tilt(new Vec3(0.0, 1.0, 0.0));
        }
        return new Vec3(0.0, 1.0, 0.0);
    }

    /**
     * Interpolates the position between last tick and this tick, shifts the current bounding box
     * by that difference, then by the grid visual offset. Example: xo 10, x 11, partialTick 0.5
     * gives x 10.5, so the box moves by -0.5 on x before the offset is added.
     */
    private static net.minecraft.world.phys.AABB liquidTestBounds(
            TardisFallingExteriorEntity entity, float partialTick) {
        double x = Mth.lerp(partialTick, entity.xo, entity.getX());
        double y = Mth.lerp(partialTick, entity.yo, entity.getY());
        double z = Mth.lerp(partialTick, entity.zo, entity.getZ());

        Direction footprintFacing = Direction.from2DDataValue(entity.getFacing());
        // Uses the same offset as renderShifted so the liquid test covers where the shell is
        // actually drawn.
        Vec3 visualOffset = entity.gridOffset().world(footprintFacing, entity.isDiagonal());
        return entity.getBoundingBox()
                .move(x - entity.getX(), y - entity.getY(), z - entity.getZ())
                .move(visualOffset);
    }

    private void renderShifted(TardisFallingExteriorEntity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Direction footprintFacing = Direction.from2DDataValue(entity.getFacing());
        Vec3 visualOffset = entity.gridOffset().world(footprintFacing, entity.isDiagonal());
        // A squared length below 1e-8 counts as no offset and skips the extra push and pop; only x
        // and z are translated, y is left unchanged.
        if (visualOffset.lengthSqr() > 1.0e-8) {
            poseStack.pushPose();
            poseStack.translate(visualOffset.x, 0.0, visualOffset.z);
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            poseStack.popPose();
        } else {
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    @Override
    public void actuallyRender(PoseStack poseStack, TardisFallingExteriorEntity animatable,
            software.bernie.geckolib.cache.object.BakedGeoModel model, @Nullable RenderType renderType,
            MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
            boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Cloak sweep: nested passes render directly; otherwise measure, optional band, then solid pass.
        if (TardisCloakFx.sweeping() && TardisCloakFx.inPass()) {
            // Inside a nested cloak pass, re-renders such as layer passes are dropped unless the
            // solid pass is running, so only the body takes part in the other passes.
            if (isReRender && !TardisCloakFx.solidPass()) {
                return;
            }
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, colour);
            return;
        }
        if (TardisCloakFx.sweeping()) {
            // With no render type given, the entity's own type is resolved, which may itself be a
            // phasing or clip type.
            RenderType layerType = renderType != null ? renderType
                    : getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
            VertexConsumer layerBuf = bufferSource.getBuffer(layerType);

            // The measure pass draws the body once with isReRender false; the cut planes are read
            // from TardisCloakFx only after endMeasure.
            TardisCloakFx.beginMeasure();
            poseStack.pushPose();
            try {
                super.actuallyRender(poseStack, animatable, model, layerType, bufferSource, layerBuf,
                        false, partialTick, packedLight, packedOverlay, colour);
            } finally {
                poseStack.popPose();
                TardisCloakFx.endMeasure();
            }

            TardisCloakFx.Planes planes = TardisCloakFx.planes();
            net.minecraft.resources.ResourceLocation texture = getTextureLocation(animatable);
            // The band pass runs only when the planes report a band, and endPass is still called
            // when bandRenderType returns null and nothing is drawn.
            if (planes != null && planes.hasBand()) {
                TardisCloakFx.beginBand();
                poseStack.pushPose();
                try {
                    RenderType bandType = TardisCloakFx.bandRenderType(texture);
                    if (bandType != null) {
                        super.actuallyRender(poseStack, animatable, model, bandType, bufferSource,
                                bufferSource.getBuffer(bandType), false, partialTick, packedLight, packedOverlay, colour);
                    }
                } finally {
                    poseStack.popPose();
                    TardisCloakFx.endPass();
                }
            }

            // The solid pass always runs after measure and band, and it is the only sweep pass
            // that applies render layers, with a null buffer so each layer fetches its own.
            TardisCloakFx.beginSolid();
            poseStack.pushPose();
            try {
                super.actuallyRender(poseStack, animatable, model, layerType, bufferSource,
                        bufferSource.getBuffer(layerType), false, partialTick, packedLight, packedOverlay, colour);
                applyRenderLayers(poseStack, animatable, model, layerType, bufferSource, null, partialTick, packedLight, packedOverlay);
            } finally {
                poseStack.popPose();
                TardisCloakFx.endPass();
            }
            return;
        }

        // With no phase session and no sweep, rendering falls straight through to GeckoLib.
        if (!TardisPhaseRender.active()) {
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, colour);
            return;
        }
        // A re-render during a phase session, such as the glow layer, is tagged as the GLOW layer
        // before drawing.
        if (isReRender) {
            TardisPhaseRender.setLayer(TardisPhaseRender.Layer.GLOW);
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
                    true, partialTick, packedLight, packedOverlay, colour);
            return;
        }

        // First pass = body (SHELL), flushed before the doors pass.
        TardisPhaseRender.setLayer(TardisPhaseRender.Layer.SHELL);
        super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
                false, partialTick, packedLight, packedOverlay, colour);
        // The body batch is flushed before switching to DOORS so the shell is drawn before the
        // door geometry that follows.
        TardisPhaseRender.flushBody(bufferSource);
        TardisPhaseRender.setLayer(TardisPhaseRender.Layer.DOORS);

        net.minecraft.resources.ResourceLocation shellTexture = getTextureLocation(animatable);
        net.minecraft.resources.ResourceLocation doorsTexture =
                TardisExteriorRegistry.getOrDefault(animatable.exteriorTypeId()).doorsTextureLocation();
        // Falls back to the shell texture when the exterior type defines no doors texture.
        net.minecraft.resources.ResourceLocation doorsSrc = doorsTexture != null ? doorsTexture : shellTexture;
        RenderType doorsType = TardisPhaseRenderType.phasing(doorsSrc);
        // Passing isReRender true keeps renderBoneDefault from applying per-bone layers a second
        // time during the doors pass.
        super.actuallyRender(poseStack, animatable, model, doorsType, bufferSource,
                bufferSource.getBuffer(doorsType), true, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected void applyRotations(TardisFallingExteriorEntity animatable, PoseStack poseStack,
            float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        Direction facing = Direction.from2DDataValue(animatable.getFacing());
        // Piloted shells follow the captured flight pose; others use the footprint yaw.
        if (animatable instanceof TardisPilotedExteriorEntity flying) {
            var pose = RealWorldFlightClient.captureShellPose(flying, partialTick);
            pose.apply(poseStack);
            return;
        }
        // Non-piloted shells get only a yaw rotation derived from facing and the diagonal flag.
        float visualYaw = TardisRotation.geoRenderYawDegrees(facing, animatable.isDiagonal());
        poseStack.mulPose(Axis.YP.rotationDegrees(visualYaw));
    }

    @Override
    public Color getRenderColor(TardisFallingExteriorEntity animatable, float partialTick, int packedLight) {
        // In a phase session the session decides the body colour, with plain white if no session
        // is current.
        if (TardisPhaseRender.active()) {
            TardisPhaseRender.Session session = TardisPhaseRender.current();
            return session != null ? session.bodyColour() : Color.WHITE;
        }
        float alpha = resolveSample(animatable, partialTick).bodyAlpha();
        // Fully opaque samples return plain white; otherwise white carries the alpha, e.g. a
        // sampled alpha of 0.4 gives RGBA (1, 1, 1, 0.4).
        return alpha >= 1.0f ? Color.WHITE : Color.ofRGBA(1f, 1f, 1f, alpha);
    }

    @Override
    public RenderType getRenderType(TardisFallingExteriorEntity animatable,
            net.minecraft.resources.ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Priority order: cloak band type, active phase session, phase fading, dedicated doorway
        // clip shader, then the model's default type.
        if (TardisCloakFx.bandPass()) {
            RenderType band = TardisCloakFx.bandRenderType(texture);
            if (band != null) {
                return band;
            }
        }
        if (TardisPhaseRender.active()) {
            return TardisPhaseRenderType.phasing(texture);
        }
        float alpha = resolveSample(animatable, partialTick).bodyAlpha();
        boolean phaseFading = animatable.phase() != 0;
        if (TardisPhaseFx.isFading(animatable.tardisId(), phaseFading, alpha)) {
            return TardisPhaseRenderType.phasing(texture);
        }
        if (TardisDoorwayGeoCull.useDedicatedClipShader()) {
            return TardisDoorwayClipRenderType.clipped(texture);
        }
        return getGeoModel().getRenderType(animatable, texture);
    }

    private static TardisPhaseFx.Sample resolveSample(TardisFallingExteriorEntity animatable, float partialTick) {
        // Phase 2 reads the landing sound root; every other phase reads the flight sound root.
        var root = animatable.phase() == 2 ? animatable.landSoundRoot() : animatable.flightSoundRoot();
        float progress = TardisPhasePlayback.forFalling(animatable, partialTick);
        TardisPhaseFx.Sample sample = TardisPhaseFx.sample(root, animatable.phase(), progress);
        // Elapsed time adds the partial tick for a smooth lamp pulse, e.g. 40 elapsed ticks at
        // partialTick 0.25 gives 40.25.
        float elapsed = animatable.phaseElapsedTicks() + partialTick;
        return TardisPhaseFx.withLampPulse(sample, animatable.phase(), progress, elapsed, root);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, TardisFallingExteriorEntity animatable,
            software.bernie.geckolib.cache.object.GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, int colour) {
        // The geo clip is bound again for every bone during a destination-shell pass.
        if (TardisDoorwayGeoCull.destShellPass()) {
            TardisDoorwayGeoCull.bindGeoClip();
        }
        net.minecraft.resources.ResourceLocation shellTex = getTextureLocation(animatable);
        net.minecraft.resources.ResourceLocation doorsTex =
                TardisExteriorRegistry.getOrDefault(animatable.exteriorTypeId()).doorsTextureLocation();
        if (TardisPhaseRender.active()) {
            // During a phase session TardisPhaseBody may take over the bone; when it returns false
            // the default bone path draws it.
            if (TardisPhaseBody.handleBone(this, poseStack, animatable, bone, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, colour,
                    shellTex, doorsTex, null)) {
                return;
            }
            renderBoneDefault(poseStack, animatable, bone, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, colour);
            return;
        }

        // In a glow pass the whole bone subtree goes through the emissive renderer with both shell
        // and doors atlases.
        if (TardisEmissiveRender.glowPass()) {
            TardisEmissiveRender.renderGlowBone(this, poseStack, animatable, bone, renderType,
                    bufferSource, buffer, isReRender, partialTick, packedOverlay, colour, shellTex, doorsTex);
            return;
        }

        // Door panels use the doors atlas (shell as fallback) in their own buffer. In a
        // destination-shell pass the clip consumer keeps every vertex, clip plane 0 is disabled,
        // and the model's plain type is used instead of the clip type.
        if (TardisDoorBones.isDoorPanelBone(bone)) {
            net.minecraft.resources.ResourceLocation doorAtlas = doorsTex != null ? doorsTex : shellTex;
            boolean dest = TardisDoorwayGeoCull.destShellPass();
            if (dest) {
                TardisDoorwayClipVertexConsumer.keepAll(true);
                org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_CLIP_PLANE0);
            }
            try {
                net.minecraft.client.renderer.RenderType doorType = dest
                        ? getGeoModel().getRenderType(animatable, doorAtlas)
                        : getRenderType(animatable, doorAtlas, bufferSource, partialTick);
                VertexConsumer doorBuf = bufferSource.getBuffer(doorType);
                renderBoneDefault(poseStack, animatable, bone, doorType, bufferSource, doorBuf,
                        isReRender, partialTick, packedLight, packedOverlay, colour);
            } finally {
                if (dest) {
                    // Flushing here draws the queued door geometry while the clip plane is still
                    // disabled, before keepAll is cleared and the geo clip is bound again.
                    if (bufferSource instanceof net.minecraft.client.renderer.MultiBufferSource.BufferSource bs) {
                        bs.endBatch();
                    }
                    TardisDoorwayClipVertexConsumer.keepAll(false);
                    TardisDoorwayGeoCull.bindGeoClip();
                }
            }
            return;
        }

        renderBoneDefault(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Follows GeckoLib's per-bone steps but wraps the refreshed buffer with the cloak wrapper, and
     * applies per-bone layers only on a first pass, never on a re-render.
     */
    private void renderBoneDefault(PoseStack poseStack, TardisFallingExteriorEntity animatable,
            software.bernie.geckolib.cache.object.GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, bone);
        buffer = checkAndRefreshBuffer(isReRender, buffer, bufferSource, renderType);
        buffer = TardisCloakFx.wrap(buffer);
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        if (!isReRender) {
            applyRenderLayersForBone(poseStack, animatable, bone, renderType, bufferSource,
                    buffer, partialTick, packedLight, packedOverlay);
        }
        renderChildBones(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }
}
