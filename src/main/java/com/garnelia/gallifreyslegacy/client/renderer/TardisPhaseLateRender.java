/*
 * Defers TARDIS exterior block entities and falling exterior entities that are queued during the
 * normal pass, then draws them later from a level render stage. The queue methods fill two static
 * lists, skipping null and duplicate entries. draw renders each queued object at its
 * camera-relative position, flushes the shared buffer source and clears both lists. While draw
 * runs, a thread-local flag makes inLatePass true and shouldDefer false, so renderers called from
 * draw render directly instead of queueing again. discard drops the queues without drawing.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Queues phasing exteriors and falling shells and draws them late in a level render stage.
 */
public final class TardisPhaseLateRender {

    /**
     * Hold at most one entry per object; draw or discard empties them.
     */
    private static final List<TardisExteriorBlockEntity> EXTERIORS = new ArrayList<>();
    private static final List<TardisFallingExteriorEntity> FALLING = new ArrayList<>();

    /**
     * withInitial gives false, so get never returns null before the first set.
     */
    private static final ThreadLocal<Boolean> LATE_PASS = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private TardisPhaseLateRender() {
    }

    public static boolean inLatePass() {
        return Boolean.TRUE.equals(LATE_PASS.get());
    }

    /**
     * True outside the late pass, the destination-shell pass and Iris shadow rendering.
     */
    public static boolean shouldDefer() {
        // False while the late pass runs, which stops queued renderers from re-queueing
        // themselves; the destination-shell pass and Iris shadow rendering also render
        // immediately.
        return !inLatePass()
                && !TardisDoorwayGeoCull.destShellPass()
                && !ShaderPackCompat.irisShadowsRendering();
    }

    /**
     * Queues an exterior once for the late pass.
     */
    public static void queueExterior(TardisExteriorBlockEntity be) {
        // Null and duplicate entries are ignored, so queueing the same exterior twice draws it
        // once.
        if (be == null || EXTERIORS.contains(be)) {
            return;
        }
        EXTERIORS.add(be);
    }

    public static void queueFalling(TardisFallingExteriorEntity entity) {
        if (entity == null || FALLING.contains(entity)) {
            return;
        }
        FALLING.add(entity);
    }

    /**
     * When any door is open, has the portal follow the resting exterior at its current render lift.
     */
    public static void followQueuedDoors(TardisExteriorBlockEntity be, float partialTick) {
        // The portal only follows when the exterior's state reports an open door.
        BlockState state = be.getBlockState();
        if (TardisExteriorBlock.anyDoorOpen(state)) {
            // Passing the current render lift keeps the portal at the height the exterior is drawn
            // at this frame.
            TardisPortalManager.renderFollowRestingExterior(be.getLevel(), be, be.renderLift(partialTick));
        }
    }

    /**
     * True only with Fabulous graphics.
     */
    public static boolean useAfterLevel() {
        Minecraft mc = Minecraft.getInstance();
        // Null-checks the client before reading the graphics option; any mode other than Fabulous
        // gives false.
        return mc != null && mc.options.graphicsMode().get() == GraphicsStatus.FABULOUS;
    }

    public static void draw(RenderLevelStageEvent event) {
        // With both queues empty, returns without touching the late-pass flag.
        if (EXTERIORS.isEmpty() && FALLING.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // With no client level, the queued entries are dropped undrawn.
        if (mc == null || mc.level == null) {
            EXTERIORS.clear();
            FALLING.clear();
            return;
        }
        // Set before any draw so renderers called below see inLatePass true and do not defer
        // again.
        LATE_PASS.set(true);
        // The phasing render type's fade flush starts before any queued model is drawn.
        TardisPhaseRenderType.beginFadeFlush();
        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        try {
            for (TardisExteriorBlockEntity be : EXTERIORS) {
                // Skips exteriors that were removed or belong to a level other than the current
                // client level.
                if (be.isRemoved() || be.getLevel() != mc.level) {
                    continue;
                }
                BlockPos pos = be.getBlockPos();
                pose.pushPose();
                // The event's pose stack is camera-relative, and block entity renderers draw from
                // the block corner, so the block position minus the camera is applied first.
                pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
                mc.getBlockEntityRenderDispatcher().render(be, partialTick, pose, buffers);
                pose.popPose();
            }
            EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
            for (TardisFallingExteriorEntity shell : FALLING) {
                if (shell.isRemoved() || shell.level() != mc.level) {
                    continue;
                }
                // Position is interpolated between the last and current tick; with partialTick
                // 0.25, yo 10 and y 9, the shell draws at 9.75 before the camera offset.
                double x = Mth.lerp(partialTick, shell.xo, shell.getX()) - cam.x;
                double y = Mth.lerp(partialTick, shell.yo, shell.getY()) - cam.y;
                double z = Mth.lerp(partialTick, shell.zo, shell.getZ()) - cam.z;
                float yaw = Mth.lerp(partialTick, shell.yRotO, shell.getYRot());
                // Packed light is taken from the dispatcher at the interpolated tick.
                int light = dispatcher.getPackedLightCoords(shell, partialTick);
                dispatcher.render(shell, x, y, z, yaw, partialTick, pose, buffers, light);
            }
            // endBatch flushes all buffered render types now, so the queued geometry lands in this
            // stage.
            buffers.endBatch();
        } finally {
            // In finally, so both queues are emptied and the flag reset even if a render throws;
            // otherwise shouldDefer would stay false.
            EXTERIORS.clear();
            FALLING.clear();
            LATE_PASS.set(false);
        }
    }

    /**
     * Drops both queues and resets the flag without drawing anything.
     */
    public static void discard() {
        EXTERIORS.clear();
        FALLING.clear();
        LATE_PASS.set(false);
    }
}
