/*
 * Draws each recorded shadow mark's block model at full brightness for the current level's
 * dimension. Marks come from PortalLightBridge.shadowMarks(). Each one is offset from the camera
 * position inside its own pushed pose and rendered into the shared buffer source, and that buffer
 * source is flushed once at the end. The flush happens only if at least one block drew.
 */
package com.garnelia.gallifreyslegacy.client.light;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * <b>Shadow cards.</b>
 *
 * <p>Re-renders the blocks recorded as {@link PortalLightBridge.ShadowMark}s in the current dimension,
 * emitting each source block's model quads via {@link BlockRenderDispatcher#renderSingleBlock} at
 * full-bright lighting.
 */
public final class PortalLightShadowMarks {
    /** Packed full-bright lightmap coordinates. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private PortalLightShadowMarks() {
    }

    /**
     * Returns without drawing when either argument, the client level or the game renderer is null,
     * or there are no marks.
     */
    public static void render(PoseStack pose, RenderBuffers buffers) {
        if (pose == null || buffers == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null || mc.gameRenderer == null) {
            return;
        }
        List<PortalLightBridge.ShadowMark> marks = PortalLightBridge.shadowMarks();
        if (marks.isEmpty()) {
            return;
        }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        BlockRenderDispatcher dispatcher = mc.getBlockRenderer();
        MultiBufferSource.BufferSource bufferSource = buffers.bufferSource();

        boolean drew = false;
        for (PortalLightBridge.ShadowMark mark : marks) {
            BlockState state = mark.state();
            // Air and invisible-shape states have no model to emit, so they are skipped before any
            // pose work.
            if (state == null || state.isAir() || state.getRenderShape() == RenderShape.INVISIBLE) {
                continue;
            }
            ResourceKey<Level> here = level.dimension();
            // Marks from other dimensions are ignored, because their positions would land at
            // unrelated coordinates here.
            if (!here.equals(mark.dimension())) {
                continue;
            }
            pose.pushPose();
            // The offset is the block corner minus the camera position: a mark at (10, 64, -3)
            // seen from (10.5, 65.62, -2.5) is translated by (-0.5, -1.62, -0.5).
            pose.translate(mark.pos().getX() - camera.x,
                    mark.pos().getY() - camera.y,
                    mark.pos().getZ() - camera.z);
            try {
                // FULL_BRIGHT packs sky and block light 15 (0xF0 in each 16-bit half), so the
                // quads ignore world lighting.
                dispatcher.renderSingleBlock(state, pose, bufferSource,
                        FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
                drew = true;
            } catch (Throwable ignored) {
                // A block whose model can't render standalone is skipped.
            }
            // Runs whether or not the render threw, keeping push and pop balanced so later marks
            // are not offset cumulatively.
            pose.popPose();
        }
        // endBatch flushes everything buffered in this source; it is skipped when every mark was
        // filtered out or failed.
        if (drew) {
            try {
                bufferSource.endBatch();
            } catch (Throwable ignored) {
                // best-effort
            }
        }
    }
}
