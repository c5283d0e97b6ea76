/*
 * Renders the interior portal frame on its own only when no interior door block sits directly in
 * front of it along its FACING. When a door is there, the door renderer's frame overlay draws the
 * frame instead. In that case this renderer returns early and shrinks its culling box to the
 * single block. Otherwise it lowers the frame by the same rest lift the door renderer uses and
 * draws it with the glow and occluder layers.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorPortalFrameBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorPortalFrameBlockEntity;
import com.garnelia.gallifreyslegacy.client.model.TardisInteriorPortalFrameModel;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class TardisInteriorPortalFrameRenderer extends GeoBlockRenderer<TardisInteriorPortalFrameBlockEntity> {

    public TardisInteriorPortalFrameRenderer() {
        super(new TardisInteriorPortalFrameModel());
        addRenderLayer(new TardisAutoGlowingGeoLayer<>(this));
        addRenderLayer(new PortalOccluderLayer<>(this));
    }

    @Override
    public void render(TardisInteriorPortalFrameBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Returning here stops the frame from being drawn twice when the door renderer already
        // draws it as an overlay.
        if (renderedByInteriorDoor(blockEntity)) {
            return;
        }
        // A state without FACING falls back to SOUTH for the lift lookup.
        var facing = blockEntity.getBlockState().hasProperty(TardisInteriorPortalFrameBlock.FACING)
                ? blockEntity.getBlockState().getValue(TardisInteriorPortalFrameBlock.FACING)
                : Direction.SOUTH;
        // The lift is measured with the interior door's geo type, not this frame's variant, so a
        // standalone frame rests at the height a door in this spot would use.
        double lift = blockEntity.getLevel() != null
                ? TardisExteriorShapes.interiorDoorRestLift(blockEntity.getLevel(),
                blockEntity.getBlockPos(), facing, TardisInteriorDoorBlock.geoType())
                : 0;
        // Zero lift draws without push/pop; otherwise the translation is scoped to this render.
        if (lift == 0) {
            super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        } else {
            poseStack.pushPose();
            poseStack.translate(0, -lift, 0);
            super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            poseStack.popPose();
        }
    }

    @Override
    public AABB getRenderBoundingBox(TardisInteriorPortalFrameBlockEntity blockEntity) {
        if (renderedByInteriorDoor(blockEntity)) {
            // Nothing is drawn here in this case, so the culling box is only the block's own cube.
            return new AABB(blockEntity.getBlockPos());
        }
        // Extended one block down, the same as in the door renderer, so a lowered frame is not
        // culled.
        return TardisExteriorShapes.renderBoundingBox(blockEntity.getBlockPos(), blockEntity.geoVariant())
                .expandTowards(0, -1, 0);
    }

    /**
     * True when the block one step along FACING is the interior door; with no level it is false
     * and the frame draws itself.
     */
    private static boolean renderedByInteriorDoor(TardisInteriorPortalFrameBlockEntity blockEntity) {
        if (blockEntity.getLevel() == null) {
            return false;
        }
        Direction facing = blockEntity.getBlockState().getValue(TardisInteriorPortalFrameBlock.FACING);
        // For example, a frame at (0, 64, 0) facing NORTH checks (0, 64, -1).
        BlockPos doorPos = blockEntity.getBlockPos().relative(facing);
        BlockState doorState = blockEntity.getLevel().getBlockState(doorPos);
        return doorState.is(ModBlocks.TARDIS_INTERIOR_DOOR.get());
    }
}
