/*
 * Renders the door inserter's frame overlay as the default exterior's interior portal frame,
 * composed for the inserter's alignment. It uses the default exterior's frame texture and a shared
 * static frame animation.
 */
package com.garnelia.gallifreyslegacy.client.model;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorInserterBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorPortalFrameBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisDoorInserterBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorAssets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Door frame overlay for the door inserter, using the default exterior's frame geo and texture.
 */
public class TardisDoorInserterFrameOverlayModel extends AbstractTardisFrameHostGeoModel<TardisDoorInserterBlockEntity> {

    private static final ResourceLocation ANIMATION =
            TardisMod.id("animations/shared/doors_frame_static.animation.json");

    /**
     * Reads ALIGN from the block state at the entity's own position. It falls back to 0 when the
     * entity has no level or the block there is not a door inserter.
     */
    private static int alignOf(TardisDoorInserterBlockEntity be) {
        int align = 0;
        if (be.getLevel() != null) {
            BlockState st = be.getLevel().getBlockState(be.getBlockPos());
            if (st.getBlock() instanceof TardisDoorInserterBlock) {
                align = st.getValue(TardisDoorInserterBlock.ALIGN);
            }
        }
        return align;
    }

    @Override
    public ResourceLocation getModelResource(TardisDoorInserterBlockEntity be) {
        // Each alignment yields its own variant id, so the inherited cache rebakes whenever the
        // alignment changes.
        return TardisDoorsGeoComposer.interiorFrameVariantId(
                TardisInteriorPortalFrameBlock.geoType(), TardisData.DEFAULT_EXTERIOR, alignOf(be));
    }

    @Override
    public ResourceLocation getTextureResource(TardisDoorInserterBlockEntity be) {
        return TardisExteriorAssets.interiorDoorFrameTexture(TardisData.DEFAULT_EXTERIOR);
    }

    @Override
    public ResourceLocation getAnimationResource(TardisDoorInserterBlockEntity be) {
        return ANIMATION;
    }
}
