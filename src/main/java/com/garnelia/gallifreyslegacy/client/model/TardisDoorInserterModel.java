/*
 * Draws the door inserter's doors as the default exterior's interior doors, composed through
 * TardisDoorsGeoComposer for the inserter's alignment and cached by the inherited host model. The
 * texture comes from the default exterior's registry entry and the animation from a shared
 * interior-doors file. The portal bone is hidden on every frame.
 */
package com.garnelia.gallifreyslegacy.client.model;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorInserterBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisDoorInserterBlockEntity;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animation.AnimationState;

/**
 * Interior door model for the door inserter — composed geo bake of the default exterior's doors,
 * with the portal bone hidden.
 */
public class TardisDoorInserterModel extends AbstractTardisHostGeoModel<TardisDoorInserterBlockEntity> {

    private static final ResourceLocation ANIMATION =
            TardisMod.id("animations/shared/doors_interior.animation.json");

    /**
     * Alignment falls back to 0 when there is no level or the block at the entity's position is
     * not a door inserter. The ALIGN value and the interior door geo type together pick the
     * composed variant id.
     */
    private static ResourceLocation modelVariant(TardisDoorInserterBlockEntity be) {
        int align = 0;
        if (be.getLevel() != null) {
            BlockState st = be.getLevel().getBlockState(be.getBlockPos());
            if (st.getBlock() instanceof TardisDoorInserterBlock) {
                align = st.getValue(TardisDoorInserterBlock.ALIGN);
            }
        }
        return TardisDoorsGeoComposer.interiorVariantId(
                TardisInteriorDoorBlock.geoType(), TardisData.DEFAULT_EXTERIOR, align);
    }

    private static ResourceLocation textureVariant() {
        return TardisExteriorRegistry.getOrDefault(TardisData.DEFAULT_EXTERIOR).doorsTextureLocation();
    }

    @Override
    public ResourceLocation getModelResource(TardisDoorInserterBlockEntity be) {
        return modelVariant(be);
    }

    @Override
    public ResourceLocation getTextureResource(TardisDoorInserterBlockEntity be) {
        return textureVariant();
    }

    @Override
    public ResourceLocation getAnimationResource(TardisDoorInserterBlockEntity be) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(TardisDoorInserterBlockEntity be, long instanceId,
            AnimationState<TardisDoorInserterBlockEntity> animationState) {
        // Only the portal bone is hidden here, not the larger marker set that
        // hideShellPortalMarkers covers. A model without a portal bone is left unchanged.
        getBone("portal").ifPresent(bone -> bone.setHidden(true));
    }
}
