/*
 * Renders the interior door block entity as two GeckoLib models: the door itself, and a separate
 * frame overlay that has its own model. Both renderers get the auto-glow and portal-occluder
 * layers. render asks TardisExteriorShapes for a rest lift and shifts the pose down by it. It then
 * draws the door, unless the doorway is tucked, and always draws the frame overlay under the same
 * pose. The culling box is the union of the door and frame boxes, each grown one block downward.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorPortalFrameBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.model.TardisInteriorDoorFrameOverlayModel;
import com.garnelia.gallifreyslegacy.client.model.TardisInteriorDoorModel;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class TardisInteriorDoorRenderer extends GeoBlockRenderer<TardisInteriorDoorBlockEntity> {

    /**
     * Second renderer driven by the same block entity but with the frame overlay model; inside the
     * instance initializer `this` is the anonymous overlay renderer, so these layers attach to it
     * and not to the outer door renderer.
     */
    private final GeoBlockRenderer<TardisInteriorDoorBlockEntity> frameOverlay =
            new GeoBlockRenderer<>(new TardisInteriorDoorFrameOverlayModel()) {
        {
            addRenderLayer(new TardisAutoGlowingGeoLayer<>(this));
            addRenderLayer(new PortalOccluderLayer<>(this));
        }
    };

    public TardisInteriorDoorRenderer() {
        super(new TardisInteriorDoorModel());
        addRenderLayer(new TardisAutoGlowingGeoLayer<>(this));
        addRenderLayer(new PortalOccluderLayer<>(this));
    }

    @Override
    public void render(TardisInteriorDoorBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Read once and passed down, so one render call makes its door and frame decisions from
        // the same value.
        boolean tucked = blockEntity.isTuckedDoorway();
        Direction facing = blockEntity.getBlockState().getValue(TardisInteriorDoorBlock.FACING);
        // With no level there is nothing to measure against, so the lift is 0 and the model draws
        // at the block origin; a lift of 0.5 would draw door and frame half a block lower.
        double lift = blockEntity.getLevel() != null
                ? TardisExteriorShapes.interiorDoorRestLift(blockEntity.getLevel(),
                blockEntity.getBlockPos(), facing, blockEntity.geoVariant())
                : 0;
        // Zero lift skips the push/pop pair; both branches draw the same models.
        if (lift == 0) {
            renderDoorAndFrame(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay, tucked);
        } else {
            // Push/pop keeps the downward translation from leaking into later renders that share
            // this pose stack.
            poseStack.pushPose();
            poseStack.translate(0, -lift, 0);
            renderDoorAndFrame(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay, tucked);
            poseStack.popPose();
        }
    }

    private void renderDoorAndFrame(TardisInteriorDoorBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                                    MultiBufferSource bufferSource, int packedLight, int packedOverlay, boolean tucked) {
        // A tucked doorway hides the door model, leaving only the frame overlay.
        if (!tucked) {
            super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        }
        // Drawn in both cases and under the same pose, so the frame always moves with the door's
        // lift.
        frameOverlay.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    @Override
    public AABB getRenderBoundingBox(TardisInteriorDoorBlockEntity blockEntity) {
        // Frame variant id built from the portal frame's geo type plus this entity's exterior type
        // and door alignment.
        ResourceLocation frameVariant = TardisDoorsGeoComposer.interiorFrameVariantId(
                TardisInteriorPortalFrameBlock.geoType(),
                blockEntity.exteriorType(),
                blockEntity.doorAlign());
        // Growing each box one block downward keeps geometry that the lift shifts below the block
        // from being culled, as long as the shift stays within that block.
        AABB frame = TardisExteriorShapes.renderBoundingBox(blockEntity.getBlockPos(), frameVariant)
                .expandTowards(0, -1, 0);
        AABB door = TardisExteriorShapes.renderBoundingBox(blockEntity.getBlockPos(), blockEntity.geoVariant())
                .expandTowards(0, -1, 0);
        // minmax returns the smallest box enclosing both the door and frame boxes.
        return door.minmax(frame);
    }
}
