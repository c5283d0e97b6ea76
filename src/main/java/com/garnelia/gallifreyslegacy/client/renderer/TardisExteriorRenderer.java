/*
 * Draws the TARDIS exterior block entity through the GeckoLib pipeline and wraps it in visibility
 * gates, deferral and effect scopes. render first drops frames that must not draw: a shell entity
 * already owns this TARDIS, a far vestibule, a hidden cloak or a near-zero fade. It may then queue
 * the shell for a later pass, or open paired begin/end scopes around renderShifted, which applies
 * the grid offset and lift before the stock render. actuallyRender and renderRecursively then
 * choose between the cloak sweep, the layered phase path and the plain path for the whole model
 * and for each bone. resolveSample turns block entity phase, client flight state and phasing
 * sources into the fade sample that render, getRenderColor and getRenderType all read.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisClientFlight;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.garnelia.gallifreyslegacy.client.light.PortalLightBridge;
import com.garnelia.gallifreyslegacy.client.model.TardisExteriorModel;
import com.garnelia.gallifreyslegacy.client.sound.TardisPhasePlayback;
import com.garnelia.gallifreyslegacy.compat.portalclip.ClipProgramBindHook;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.entity.TrackedShells;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

/**
 * CLIENT ONLY. GeckoLib renderer for {@link TardisExteriorBlockEntity}.
 */
public class TardisExteriorRenderer extends GeoBlockRenderer<TardisExteriorBlockEntity> {

    /**
     * Adds one glow layer whose texture is looked up from the registry entry for the block
     * entity's exterior type on each use, so a variant change is picked up without rebuilding the
     * renderer.
     */
    public TardisExteriorRenderer() {
        super(new TardisExteriorModel());

        // Glow layer driven by the variant's doors texture.
        addRenderLayer(new TardisAutoGlowingGeoLayer<>(this,
                be -> TardisExteriorRegistry.getOrDefault(be.exteriorType()).doorsTextureLocation()));
    }

    /**
     * Stock block facing rotation, plus a further -45 degrees about Y for a
     * {@link TardisExteriorBlock#DIAGONAL} shell.
     */
    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        super.rotateBlock(facing, poseStack);
        // getAnimatable can be null, so the diagonal turn is applied only when a block entity is
        // bound and its DIAGONAL property is true; otherwise the stock facing rotation stands
        // alone.
        if (getAnimatable() != null && getAnimatable().getBlockState().getValue(TardisExteriorBlock.DIAGONAL)) {
            poseStack.mulPose(Axis.YP.rotationDegrees(-45f));
        }
    }

    /**
     * Suppressed while a tracked shell entity already renders this TARDIS. Vestibule shells seen from
     * anywhere but their own doorway are culled beyond 24 blocks of the camera.
     */
    @Override
    public void render(TardisExteriorBlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Returning here keeps the block and the tracked shell entity from both drawing the same
        // TARDIS in one frame.
        if (shellEntityOwns(blockEntity)) return;
        // The distance cull applies only to vestibules that are not being viewed through their own
        // doorway; through that doorway they draw at any range.
        if (blockEntity.isVestibule()
                && !TardisDoorwayGeoCull.throughOwnDoorway(blockEntity.tardisId(), blockEntity.getLevel())) {
            Minecraft mc = Minecraft.getInstance();
            // Without a game renderer there is no camera position, so the cull is skipped and the
            // vestibule draws.
            if (mc.gameRenderer != null) {
                Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
                // 576 = 24 blocks squared
                if (cam.distanceToSqr(Vec3.atCenterOf(blockEntity.getBlockPos())) > 576.0) {
                    // For example, a camera 25 blocks from the block centre gives 625, above 576,
                    // so nothing is drawn; at exactly 24 blocks, 576 is not greater and the shell
                    // still draws.
                    return;
                }
            }
        }
        // Only real shells with a TARDIS id take part in cloaking. The push below is matched by
        // the pop in the outer finally, so every return after it still pops.
        boolean cloakShell = !blockEntity.isVestibule() && blockEntity.tardisId() != null;
        if (cloakShell) {
            TardisCloakFx.push(blockEntity.tardisId(), blockEntity.cloaked(),
                    cloakBounds(blockEntity, partialTick), new Vec3(0, 1, 0), partialTick);
        }
        try {
            // The light value is re-shaded once and reassigned, so every later draw in this frame,
            // deferred ones excepted, uses the adjusted light.
            packedLight = PortalLightBridge.shadePacked(blockEntity.getLevel(), blockEntity.getBlockPos(),
                    packedLight);
            if (cloakShell && TardisCloakFx.hidden()) return;
            TardisPhaseFx.Sample fade = resolveSample(blockEntity, partialTick);

            float laggedAlpha = fade.bodyAlpha();
            // A body alpha at or below 0.001, such as the all-zero hidden sample, counts as
            // invisible, so no scopes are opened and nothing is queued.
            if (laggedAlpha <= 0.001f) return;

            // Unified phase rendering applies to real shells only; vestibules render as usual.
            boolean unify = !blockEntity.isVestibule() && TardisPhaseRender.shouldUnify(blockEntity, laggedAlpha);
            // The deferred and liquid branches both return before any begin call, so they leave no
            // open phase, clip or scanner scope to close.
            if (unify && TardisPhaseLateRender.shouldDefer()) {
                TardisPhaseLateRender.queueExterior(blockEntity);
                TardisPhaseLateRender.followQueuedDoors(blockEntity, partialTick);
                return;
            }
            // Shells touching liquid are drawn after the liquid pass.
            if (TardisShellLiquidSides.shouldDrawAfterLiquid(
                    blockEntity.getLevel(), liquidTestBounds(blockEntity, partialTick))) {
                TardisPhaseLateRender.queueExterior(blockEntity);
                TardisPhaseLateRender.followQueuedDoors(blockEntity, partialTick);
                return;
            }
            // Begin AFTER the cloak gate: hidden frames return above, so no begin is left without its end.
            if (unify) {
                // The fade flush is started before the phase session opens; TardisPhaseRender.end
                // in the inner finally closes the session even if drawing throws.
                TardisPhaseRenderType.beginFadeFlush();
                TardisPhaseRender.begin(blockEntity.tardisId(), fade.bodyAlpha(), fade.lampAlpha());
            }
            // These two scopes are closed in reverse order in the finally below, scanner draw
            // first and destination shell second, so nesting stays balanced.
            TardisDoorwayGeoCull.beginDestShell(blockEntity.tardisId(), blockEntity.getLevel(), bufferSource);
            ClipProgramBindHook.beginScannerShellDraw(bufferSource);
            try {
                // The buffer source handed on may be a clipping wrapper, so every buffer fetched
                // during the draw is taken from it, not from the original.
                renderShifted(blockEntity, partialTick, poseStack,
                        TardisDoorwayGeoCull.maybeClipBuffers(bufferSource), packedLight, packedOverlay);
            } finally {
                ClipProgramBindHook.endScannerShellDraw(bufferSource);
                TardisDoorwayGeoCull.endDestShell(bufferSource);
                if (unify) TardisPhaseRender.end();
            }
        } finally {
            if (cloakShell) TardisCloakFx.pop();
        }
    }

    /** Render bounding box moved down by the current render lift. */
    private AABB cloakBounds(TardisExteriorBlockEntity blockEntity, float partialTick) {
        // A positive lift moves the box down, matching the downward translate in renderShifted;
        // for example, a lift of 0.5 lowers the box by half a block.
        return getRenderBoundingBox(blockEntity).move(0.0, -blockEntity.renderLift(partialTick), 0.0);
    }

    /**
     * Cloak sweep rendering, in order:
     * <ol>
     *   <li>MEASURE - a walk of the model between {@link TardisCloakFx#beginMeasure} and
     *       {@link TardisCloakFx#endMeasure}.</li>
     *   <li>BAND - only when the measured planes have a band, drawn with the band render type.</li>
     *   <li>SOLID - the body with the solid type, followed by the render layers.</li>
     * </ol>
     */
    private void renderCloakSweep(PoseStack poseStack, TardisExteriorBlockEntity animatable, BakedGeoModel model,
            @Nullable RenderType renderType, MultiBufferSource bufferSource, float partialTick, int packedLight,
            int packedOverlay, int colour) {
        // A null render type from the caller falls back to this renderer's own choice for the
        // shell texture, and that same type is reused for the measure and solid passes.
        RenderType solidType = renderType != null ? renderType
                : getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
        VertexConsumer sink = bufferSource.getBuffer(solidType);
        TardisCloakFx.beginMeasure();
        poseStack.pushPose();
        // The finally blocks keep the pose stack balanced and always close the measure or pass
        // scope, even when a walk throws.
        try {
            super.actuallyRender(poseStack, animatable, model, solidType, bufferSource, sink, false,
                    partialTick, packedLight, packedOverlay, colour);
        } finally {
            poseStack.popPose();
            TardisCloakFx.endMeasure();
        }
        // Planes are read only after endMeasure; when they are null or have no band, the band pass
        // is skipped entirely.
        TardisCloakFx.Planes planes = TardisCloakFx.planes();
        ResourceLocation shellTexture = getTextureLocation(animatable);
        if (planes != null && planes.hasBand()) {
            TardisCloakFx.beginBand();
            poseStack.pushPose();
            try {
                // A null band type still reaches endPass in the finally, so the band scope opened
                // above is always closed.
                RenderType bandType = TardisCloakFx.bandRenderType(shellTexture);
                if (bandType != null) {
                    super.actuallyRender(poseStack, animatable, model, bandType, bufferSource,
                            bufferSource.getBuffer(bandType), false, partialTick, packedLight,
                            packedOverlay, colour);
                }
            } finally {
                poseStack.popPose();
                TardisCloakFx.endPass();
            }
        }
        TardisCloakFx.beginSolid();
        poseStack.pushPose();
        try {
            // The body is drawn with a fresh buffer for the solid type rather than the sink used
            // while measuring.
            super.actuallyRender(poseStack, animatable, model, solidType, bufferSource,
                    bufferSource.getBuffer(solidType), false, partialTick, packedLight, packedOverlay, colour);
            // Render layers run only in the solid pass; their re-renders reach actuallyRender with
            // a pass open and are let through only there.
            applyRenderLayers(poseStack, animatable, model, solidType, bufferSource, null,
                    partialTick, packedLight, packedOverlay);
        } finally {
            poseStack.popPose();
            TardisCloakFx.endPass();
        }
    }

    /** Shell slot bounds (see {@link TardisExteriorShapes}) at the rendered position, tested by
     *  {@link TardisShellLiquidSides}. */
    private static AABB liquidTestBounds(TardisExteriorBlockEntity blockEntity, float partialTick) {
        // Uses the same grid shift as renderShifted and getRenderBoundingBox; only its x and z
        // parts are applied, and height comes from the lift.
        BlockState state = blockEntity.getBlockState();
        Direction facing = state.getValue(TardisExteriorBlock.FACING);
        Vec3 shift = TardisExteriorBlock.gridOffset(state).world(
                facing, state.getValue(TardisExteriorBlock.DIAGONAL));
        return TardisExteriorShapes.shellSlotBounds(blockEntity.getBlockPos(), facing, blockEntity.exteriorType())
                .move(shift.x, -blockEntity.renderLift(partialTick), shift.z);
    }

    /** Wraps the plain {@code super.render} in the grid offset (see
     *  {@link TardisExteriorBlock#gridOffset}) and the render lift. */
    private void renderShifted(TardisExteriorBlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = blockEntity.getBlockState();
        Direction facing = state.getValue(TardisExteriorBlock.FACING);
        Vec3 shift = TardisExteriorBlock.gridOffset(state).world(
                facing, state.getValue(TardisExteriorBlock.DIAGONAL));
        double lift = blockEntity.renderLift(partialTick);
        // The portal follows the rendered body while a door is open.
        if (TardisExteriorBlock.anyDoorOpen(state) && !TardisPhaseRender.active()) {
            TardisPortalManager.renderFollowRestingExterior(blockEntity.getLevel(), blockEntity, lift);
        }
        // With a negligible shift (squared length at most 1e-8, about 1e-4 of a block) and no
        // lift, the stock render runs without an extra push and pop.
        if (shift.lengthSqr() <= 1.0e-8 && lift == 0.0) {
            super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            return;
        }
        poseStack.pushPose();
        // The horizontal shift and the downward lift are applied separately, so either can be zero
        // while the other still takes effect.
        if (shift.lengthSqr() > 1.0e-8) poseStack.translate(shift.x, 0.0, shift.z);
        if (lift != 0.0) poseStack.translate(0.0, -lift, 0.0);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    /**
     * Layered phase rendering (see {@link TardisPhaseRender}). With no session open this override is a
     * pass-through; during a cloak sweep it routes through {@link #renderCloakSweep}. While a session is
     * active:
     *
     * <ol>
     *   <li>{@code isReRender=true} -&gt; {@link TardisPhaseRender.Layer#GLOW}.</li>
     *   <li>otherwise -&gt; {@link TardisPhaseRender.Layer#SHELL}, flush the body, then
     *       {@link TardisPhaseRender.Layer#DOORS} re-walks the top-level bones under
     *       {@code TardisPhaseRenderType.phasing(doors)}.</li>
     * </ol>
     */
    @Override
    public void actuallyRender(PoseStack poseStack, TardisExteriorBlockEntity animatable, BakedGeoModel model, @Nullable RenderType renderType, MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Calls arriving while a sweep pass is already open, such as layer re-renders, go to the
        // stock path. Checking this before the next branch stops them from starting a second sweep
        // inside the current one.
        if (TardisCloakFx.sweeping() && TardisCloakFx.inPass()) {
            // Re-renders only draw during the solid pass.
            if (isReRender && !TardisCloakFx.solidPass()) return;
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, colour);
            return;
        }
        // A sweep with no pass open runs the full measure, band and solid sequence from this
        // single call.
        if (TardisCloakFx.sweeping()) { 
            renderCloakSweep(poseStack, animatable, model, renderType,bufferSource, partialTick, packedLight, packedOverlay, colour); 
            return; 
        }
        if (!TardisPhaseRender.active()) {
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
            return;
        }
        // With a session active, re-renders such as the glow layer are tagged GLOW and drawn once
        // through the stock path.
        if (isReRender) {
            TardisPhaseRender.setLayer(TardisPhaseRender.Layer.GLOW);
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, true, partialTick, packedLight, packedOverlay, colour);
            return;
        }
        // The body is drawn as the SHELL layer and flushed before the doors layer starts, so the
        // two layers are not mixed in one batch.
        TardisPhaseRender.setLayer(TardisPhaseRender.Layer.SHELL);
        super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
        TardisPhaseRender.flushBody(bufferSource);
        TardisPhaseRender.setLayer(TardisPhaseRender.Layer.DOORS);
        ResourceLocation shellTex = getTextureLocation(animatable);
        ResourceLocation doorsTex = TardisExteriorRegistry.getOrDefault(animatable.exteriorType()).doorsTextureLocation();
        // A variant without a doors texture has its doors layer drawn with the shell texture
        // instead.
        ResourceLocation tex = doorsTex != null ? doorsTex : shellTex;
        RenderType doorType = TardisPhaseRenderType.phasing(tex);
        VertexConsumer doorBuf = bufferSource.getBuffer(doorType);
        for (GeoBone group : model.topLevelBones()) {
            // The doors walk passes isReRender as true, so renderBoneDefault skips the per-bone
            // render layers that already ran during the shell walk.
            renderRecursively(poseStack, animatable, group, doorType, bufferSource, doorBuf, true, partialTick, packedLight, packedOverlay, colour);
        }
    }

    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox(TardisExteriorBlockEntity blockEntity) {
        BlockState state = blockEntity.getBlockState();
        Direction facing = state.getValue(TardisExteriorBlock.FACING);
        Vec3 shift = TardisExteriorBlock.gridOffset(state).world(
                facing, state.getValue(TardisExteriorBlock.DIAGONAL));
        // Only the horizontal grid shift is applied here, and lift is left out; cloakBounds
        // subtracts the lift afterwards. For example, a box spanning y 0 to 3 becomes -1 to 3
        // after the padding.
        return TardisExteriorShapes.renderBoundingBox(blockEntity.getBlockPos(), blockEntity.exteriorType())
                .move(shift.x, 0.0, shift.z)
                // One block of padding below the shell.
                .expandTowards(0.0, -1.0, 0.0);
    }

    /** True while a tracked shell entity owns this TARDIS on the client. */
    private static boolean shellEntityOwns(TardisExteriorBlockEntity blockEntity) {
        // Returns false when the level is not a client level, including a null level, or when the
        // block entity has no TARDIS id.
        UUID id = blockEntity.tardisId();
        if (blockEntity.getLevel() instanceof ClientLevel level && id != null) {
            return TrackedShells.owns(level, id);
        }
        return false;
    }

    @Override
    public Color getRenderColor(TardisExteriorBlockEntity animatable, float partialTick, int packedLight) {
        // While a phase session is active the session's body colour is used.
        if (!animatable.isVestibule() && TardisPhaseRender.active()) {
            // A missing session falls back to plain white rather than failing.
            TardisPhaseRender.Session session = TardisPhaseRender.current();
            return session != null ? session.bodyColour() : Color.WHITE;
        }
        // Outside a session the colour carries only the fade alpha; for example, an alpha of 0.4
        // gives RGBA(1, 1, 1, 0.4), and 1 or more gives WHITE.
        float alpha = resolveSample(animatable, partialTick).bodyAlpha();
        if (alpha >= 1.0F) return Color.WHITE;
        return Color.ofRGBA(1.0F, 1.0F, 1.0F, alpha);
    }

    @Override
    public RenderType getRenderType(TardisExteriorBlockEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        // The band pass is checked first, so during a sweep it overrides phasing and clipping; a
        // null band type falls through to the checks below.
        if (TardisCloakFx.bandPass()) {
            RenderType band = TardisCloakFx.bandRenderType(texture);
            if (band != null) return band;
        }
        // Vestibule shells are exempt exactly as in render().
        if (!animatable.isVestibule() && TardisPhaseRender.active()) {
            return TardisPhaseRenderType.phasing(texture);
        }
        float alpha = resolveSample(animatable, partialTick).bodyAlpha();
        // A non-zero phase marks a phase driven by the block entity, and TardisPhaseFx uses it
        // together with the alpha to decide whether a fade is in progress.
        boolean phaseActive = animatable.phase() != 0;
        if (!animatable.isVestibule() && TardisPhaseFx.isFading(animatable.tardisId(), phaseActive, alpha)) {
            return TardisPhaseRenderType.phasing(texture);
        }
        // The dedicated clip type is used only when no phasing type applies, so fading shells take
        // priority over doorway clipping.
        if (TardisDoorwayGeoCull.useDedicatedClipShader()) {
            return TardisDoorwayClipRenderType.clipped(texture);
        }
        return getGeoModel().getRenderType(animatable, texture);
    }

    /**
     * Phase sample for the shell: vestibules are always opaque; a server-driven phase is sampled
     * directly; otherwise the client's flight state and phasing sources decide.
     */
    static TardisPhaseFx.Sample resolveSample(TardisExteriorBlockEntity animatable, float partialTick) {
        if (animatable.isVestibule()) {
            return TardisPhaseFx.opaque();
        }
        int phase = animatable.phase();
        // A non-zero phase on the block entity takes priority over all client flight data and is
        // sampled directly.
        if (phase != 0) {
            return TardisPhaseFx.sample(animatable, partialTick);
        }
        // The client-side flight logic runs only in a client level; a null level or a server level
        // falls through to opaque.
        if (animatable.getLevel() != null && animatable.getLevel().isClientSide) {
            UUID id = animatable.tardisId();
            int flight = effectiveFlightState(animatable);
            // Flight state 0 means not flying. Stale flight playback is cleared here, but a
            // landing source with phase 2 keeps its fade until rematSettled reports the progress
            // as done.
            if (flight == 0) {
                TardisPhasePlayback.clearFlight(id);
                TardisClientScan.PhasingSource sticky = id == null ? null
                        : TardisClientScan.phasingSources().get(id);
                // A landing source keeps sampling until the rematerialisation settles.
                if (sticky != null && sticky.phase() == 2) {
                    float progress = TardisPhasePlayback.forPhasingSource(id, sticky, partialTick);
                    if (!TardisPhaseFx.rematSettled(progress)) {
                        return TardisPhaseFx.sample(sticky.landSoundRoot(), 2, progress);
                    }
                }
                // The fade hold is cleared only once no landing fade is still playing, so a
                // settled shell returns to opaque.
                if (id != null) {
                    TardisPhaseFx.clearFadeHold(id);
                }
                return TardisPhaseFx.opaque();
            }
            TardisClientScan.PhasingSource sticky = id == null ? null
                    : TardisClientScan.phasingSources().get(id);
            // While flying, a landing source is sampled whatever the flight state, and a takeoff
            // source (phase 1) is sampled only in flight state 1. Any other state with a takeoff
            // source hides the shell fully.
            if (sticky != null && sticky.phase() == 2) {
                float progress = TardisPhasePlayback.forPhasingSource(id, sticky, partialTick);
                return TardisPhaseFx.sample(sticky.landSoundRoot(), 2, progress);
            }
            if (sticky != null && sticky.phase() == 1) {
                if (flight == 1) {
                    float progress = TardisPhasePlayback.forPhasingSource(id, sticky, partialTick);
                    return TardisPhaseFx.sample(sticky.soundRoot(), 1, progress);
                }
                return hiddenSample();
            }
            // The fallback sample applies only when a rematerialisation is pending or the flight
            // alpha guard holds; otherwise the shell stays opaque.
            if (!isPendingRematerialise(animatable) && !shouldApplyFlightAlphaGuard(animatable)) {
                return TardisPhaseFx.opaque();
            }
            return flightStateFallbackSample(animatable, partialTick);
        }
        return TardisPhaseFx.opaque();
    }

    private static TardisPhaseFx.Sample hiddenSample() {
        // All three components are zero, so render treats this as invisible and returns before
        // drawing.
        return new TardisPhaseFx.Sample(0.0F, 0.0F, 0.0F);
    }

    /**
     * Returns true after takeoff has finished, or in flight states 2 and 3. Flight state 1 with
     * takeoff still running, no id, or state 0 all give false.
     */
    private static boolean isPendingRematerialise(TardisExteriorBlockEntity animatable) {
        UUID id = animatable.tardisId();
        if (id == null) {
            return false;
        }
        int flight = effectiveFlightState(animatable);
        if (flight == 0) {
            return false;
        }
        if (TardisPhasePlayback.takeoffFinished(id)) {
            return true;
        }
        return flight == 2 || flight == 3;
    }

    /**
     * Any one of four client signals enables the guard: the tracked flight door belongs to this
     * TARDIS, takeoff has finished, the player is inside an interior while the client is flying,
     * or a phasing source of any phase exists for this id.
     */
    private static boolean shouldApplyFlightAlphaGuard(TardisExteriorBlockEntity animatable) {
        UUID id = animatable.tardisId();
        if (id == null) {
            return false;
        }
        if (matchesTrackedFlightTardis(id)) {
            return true;
        }
        if (TardisPhasePlayback.takeoffFinished(id)) {
            return true;
        }
        if (TardisClientScan.isPlayerInTardisInterior() && TardisClientFlight.flying()) {
            return true;
        }
        return TardisClientScan.phasingSources().containsKey(id);
    }

    /** Flight state of the tracked flight door when it belongs to this TARDIS, else the client's. */
    private static int effectiveFlightState(TardisExteriorBlockEntity animatable) {
        // A null id never matches the door, so the client-wide flight state is used.
        UUID id = animatable.tardisId();
        TardisInteriorDoorBlockEntity door = TardisClientScan.primaryFlightDoor();
        if (door != null && id != null && id.equals(door.tardisId())) {
            return door.flightState();
        }
        return TardisClientFlight.flightState();
    }

    /**
     * Maps the effective flight state to a sample: state 1 fades with the flight sound root as
     * phase 1, state 2 is hidden, and state 3 fades with the land sound root as phase 2. Any other
     * value is hidden after takeoff finished and opaque before it.
     */
    private static TardisPhaseFx.Sample flightStateFallbackSample(TardisExteriorBlockEntity animatable,
            float partialTick) {
        UUID id = animatable.tardisId();
        int state = effectiveFlightState(animatable);
        TardisPhaseFx.Sample sample;
        switch (state) {
            case 1:
                sample = TardisPhaseFx.sample(animatable.flightSoundRoot(), 1,
                        TardisPhasePlayback.resolve(id, 1, animatable.flightSoundRoot(), animatable.landSoundRoot(),
                                TardisClientFlight.takeoffProgress(), partialTick));
                break;
            case 2:
                sample = hiddenSample();
                break;
            case 3: {
                // The effective state may come from the tracked door while the client's own state
                // differs, so landing progress is used only when the client is itself in state 3;
                // otherwise progress starts from 0.
                float landProg = TardisClientFlight.flightState() == 3 ? TardisClientFlight.landingProgress() : 0.0F;
                sample = TardisPhaseFx.sample(animatable.landSoundRoot(), 2,
                        TardisPhasePlayback.resolve(id, 2, animatable.flightSoundRoot(), animatable.landSoundRoot(),
                                landProg, partialTick));
                break;
            }
            default:
                sample = TardisPhasePlayback.takeoffFinished(id) ? hiddenSample() : TardisPhaseFx.opaque();
                break;
        }
        return sample;
    }

    /**
     * Uses the same door-to-id match as effectiveFlightState, but returns only whether it matches.
     */
    private static boolean matchesTrackedFlightTardis(UUID tardisId) {
        if (tardisId == null) {
            return false;
        }
        TardisInteriorDoorBlockEntity door = TardisClientScan.primaryFlightDoor();
        return door != null && tardisId.equals(door.tardisId());
    }

    /**
     * Per-bone rendering: phase sessions go through {@link TardisPhaseBody}, door panels may be hidden
     * for a portal link, the glow pass goes through {@link TardisEmissiveRender}, and door panel bones
     * swap to the doors texture when it differs from the shell texture.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, TardisExteriorBlockEntity animatable, GeoBone bone,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, int colour) {
        // The geometry clip is rebound for every bone during the destination shell pass, not just
        // once per model.
        if (TardisDoorwayGeoCull.destShellPass()) TardisDoorwayGeoCull.bindGeoClip();
        ResourceLocation shellTex = getTextureLocation(animatable);
        ResourceLocation doorsTex = TardisExteriorRegistry.getOrDefault(animatable.exteriorType()).doorsTextureLocation();

        if (TardisPhaseRender.active()) {
            // handleBone returns true when it has drawn the bone itself; it receives matrix
            // tracking as a callback, so tracked bones stay updated on that path too.
            if (TardisPhaseBody.handleBone(this, poseStack, animatable, bone, renderType, bufferSource,
                    buffer, isReRender, partialTick, packedLight, packedOverlay, colour,
                    shellTex, doorsTex, () -> trackBoneMatrices(bone, poseStack))) return;
            trackBoneMatrices(bone, poseStack);
            renderBoneDefault(poseStack, animatable, bone, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, colour);
            return;
        }

        // A null side marks a bone that is not a door panel. A hidden panel returns here, so its
        // child bones are not drawn either.
        Boolean leftSideRole = TardisDoorBones.doorPanelBoneSide(bone);
        if (leftSideRole != null && TardisExteriorDoorPortalLinkFx
                .hidePanelForPortalLink(animatable, leftSideRole, partialTick)) return;

        // In the glow pass TardisEmissiveRender draws the bone instead, and it receives both
        // textures so it can tell door panels from shell bones.
        if (TardisEmissiveRender.glowPass()) {
            TardisEmissiveRender.renderGlowBone(this, poseStack, animatable, bone, renderType, bufferSource,
                    buffer, isReRender, partialTick, packedOverlay, colour, shellTex, doorsTex);
            return;
        }
        if (TardisDoorBones.isDoorPanelBone(bone) && doorsTex != null && !doorsTex.equals(shellTex)) {
            // Door bone with a dedicated doors texture: render it with the doors RenderType and buffer.
            RenderType doorType = getRenderType(animatable, doorsTex, bufferSource, partialTick);
            VertexConsumer doorBuf = bufferSource.getBuffer(doorType);
            trackBoneMatrices(bone, poseStack);
            renderBoneDefault(poseStack, animatable, bone, doorType, bufferSource, doorBuf,
                    isReRender, partialTick, packedLight, packedOverlay, colour);
            return;
        }
        trackBoneMatrices(bone, poseStack);
        renderBoneDefault(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Per-bone draw: cubes (through the cloak wrapper), bone render layers outside re-renders, then
     * the child bones.
     */
    private void renderBoneDefault(PoseStack poseStack, TardisExteriorBlockEntity animatable, GeoBone bone,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, int colour) {
        // The push and pop enclose the bone's own transform, so child bones inherit it and sibling
        // bones do not.
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, bone);
        buffer = checkAndRefreshBuffer(isReRender, buffer, bufferSource, renderType);
        // The cloak wrapper is applied after the buffer is refreshed, and the wrapped buffer is
        // also handed to the child bones.
        buffer = TardisCloakFx.wrap(buffer);
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);

        // Per-bone layers run only on first renders, so a re-render does not draw them twice.
        if (!isReRender) {
            applyRenderLayersForBone(poseStack, animatable, bone, renderType, bufferSource, buffer,
                    partialTick, packedLight, packedOverlay);
        }

        renderChildBones(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    /** Tracked bone-matrix update shared by every render branch. */
    private void trackBoneMatrices(GeoBone bone, PoseStack poseStack) {
        // Only bones marked for tracking are updated, and only while a block entity is bound. The
        // pose is copied so that computing these matrices leaves the pose stack itself unchanged.
        if (bone.isTrackingMatrices() && animatable != null) {
            Matrix4f poseState = new Matrix4f(poseStack.last().pose());
            Matrix4f localMatrix = RenderUtil.invertAndMultiplyMatrices(poseState, blockRenderTranslations);
            // A separate copy is translated to the world position because translate changes the
            // matrix in place, and localMatrix has already been handed to the bone as its local
            // matrix.
            Matrix4f worldState = new Matrix4f(localMatrix);
            BlockPos pos = animatable.getBlockPos();

            // The model-space and local-space matrices are the current pose taken relative to the
            // stored model and block render translations. The world-space matrix is the local one
            // moved by the block position.
            bone.setModelSpaceMatrix(RenderUtil.invertAndMultiplyMatrices(poseState, modelRenderTranslations));
            bone.setLocalSpaceMatrix(localMatrix);
            bone.setWorldSpaceMatrix(worldState.translate(new Vector3f(pos.getX(), pos.getY(), pos.getZ())));
        }
    }
}
