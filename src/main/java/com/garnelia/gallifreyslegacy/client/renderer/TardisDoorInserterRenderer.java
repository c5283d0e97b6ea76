/*
 * Draws the door inserter model, then a second GeckoLib renderer for the portal frame overlay, on
 * the same pose stack so both shift together. Before drawing, it reads the block's facing and
 * align state and picks the interior door geometry variant for the default exterior. It then asks
 * TardisExteriorShapes for a rest lift for that variant. The culling box is the union of the door
 * and frame variants' boxes, each stretched one block downward so it still covers the model after
 * that shift.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.block.TardisDoorInserterBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorPortalFrameBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisDoorInserterBlockEntity;
import com.garnelia.gallifreyslegacy.client.model.TardisDoorInserterFrameOverlayModel;
import com.garnelia.gallifreyslegacy.client.model.TardisDoorInserterModel;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renders the door inserter together with a portal frame overlay, both lowered by the interior
 * door's rest lift.
 */
public class TardisDoorInserterRenderer extends GeoBlockRenderer<TardisDoorInserterBlockEntity> {
    /**
     * A separate renderer instance with its own model and its own glow layer. It is driven by
     * render below with the same block entity, so it draws no state of its own.
     */
    private final GeoBlockRenderer<TardisDoorInserterBlockEntity> frameOverlay =
            new GeoBlockRenderer<>(new TardisDoorInserterFrameOverlayModel()) {
                {
                    this.addRenderLayer(new TardisAutoGlowingGeoLayer<>(this));
                }
            };

    public TardisDoorInserterRenderer() {
        super(new TardisDoorInserterModel());
        this.addRenderLayer(new TardisAutoGlowingGeoLayer<>(this));
    }

    @Override
    public void render(TardisDoorInserterBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = blockEntity.getBlockState();
        // Falls back to SOUTH and align 0 when the state lacks these properties, so a mismatched
        // block state still renders instead of throwing.
        Direction facing = state.hasProperty(TardisDoorInserterBlock.FACING)
                ? state.getValue(TardisDoorInserterBlock.FACING) : Direction.SOUTH;
        int align = state.hasProperty(TardisDoorInserterBlock.ALIGN)
                ? state.getValue(TardisDoorInserterBlock.ALIGN) : 0;
        // The door variant id depends on align, so each align value can give a different rest lift
        // below.
        ResourceLocation geo = TardisDoorsGeoComposer.interiorVariantId(TardisInteriorDoorBlock.geoType(),
                TardisData.DEFAULT_EXTERIOR, align);
        // Without a level there is nothing to measure against, so the lift is 0 and the model
        // draws unshifted.
        double lift = blockEntity.getLevel() != null
                ? TardisExteriorShapes.interiorDoorRestLift(blockEntity.getLevel(), blockEntity.getBlockPos(), facing, geo)
                : 0.0D;
        // The push/pop pair is used only when a shift is applied. Both branches draw the same two
        // models.
        if (lift != 0.0D) {
            poseStack.pushPose();
            poseStack.translate(0.0D, -lift, 0.0D);
            renderDoorAndFrame(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            poseStack.popPose();
        } else {
            renderDoorAndFrame(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        }
    }

    private void renderDoorAndFrame(TardisDoorInserterBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                                    MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        // The overlay is drawn after the inserter with the same pose, light and overlay, so any
        // translation applied in render moves both.
        this.frameOverlay.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    @Override
    public AABB getRenderBoundingBox(TardisDoorInserterBlockEntity blockEntity) {
        // Reads the state from the level rather than from getBlockState. Align stays 0 when there
        // is no level or the block at that position is no longer an inserter.
        int align = 0;
        if (blockEntity.getLevel() != null) {
            BlockState state = blockEntity.getLevel().getBlockState(blockEntity.getBlockPos());
            if (state.getBlock() instanceof TardisDoorInserterBlock) {
                align = state.getValue(TardisDoorInserterBlock.ALIGN);
            }
        }
        ResourceLocation doorVariant = TardisDoorsGeoComposer.interiorVariantId(TardisInteriorDoorBlock.geoType(),
                TardisData.DEFAULT_EXTERIOR, align);
        ResourceLocation frameVariant = TardisDoorsGeoComposer.interiorFrameVariantId(
                TardisInteriorPortalFrameBlock.geoType(), TardisData.DEFAULT_EXTERIOR, align);
        // Stretching each box one block downward covers a rest lift of up to 1 that render may
        // apply. For example, a box spanning y 0 to 3 becomes y -1 to 3.
        AABB door = TardisExteriorShapes.renderBoundingBox(blockEntity.getBlockPos(), doorVariant)
                .expandTowards(0.0D, -1.0D, 0.0D);
        AABB frame = TardisExteriorShapes.renderBoundingBox(blockEntity.getBlockPos(), frameVariant)
                .expandTowards(0.0D, -1.0D, 0.0D);
        // minmax returns the smallest box enclosing both, so neither the door nor the frame is
        // culled early.
        return door.minmax(frame);
    }
}
