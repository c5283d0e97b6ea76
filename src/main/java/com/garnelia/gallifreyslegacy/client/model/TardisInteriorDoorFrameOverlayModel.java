/*
 * Renders an interior door's frame overlay as the interior portal frame of that door's exterior
 * type, composed for the door's alignment. It uses the matching frame texture and a shared static
 * frame animation.
 */
package com.garnelia.gallifreyslegacy.client.model;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisInteriorPortalFrameBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorAssets;

import net.minecraft.resources.ResourceLocation;

public class TardisInteriorDoorFrameOverlayModel extends AbstractTardisFrameHostGeoModel<TardisInteriorDoorBlockEntity> {

    private static final ResourceLocation ANIMATION =
            TardisMod.id("animations/shared/doors_frame_static.animation.json");

    @Override
    public ResourceLocation getModelResource(TardisInteriorDoorBlockEntity be) {
        // A door without an exterior type uses the default exterior. The texture lookup repeats
        // the same fallback so that geometry and texture belong to the same exterior.
        ResourceLocation ext = be.exteriorType() != null ? be.exteriorType() : TardisData.DEFAULT_EXTERIOR;
        return TardisDoorsGeoComposer.interiorFrameVariantId(
                TardisInteriorPortalFrameBlock.geoType(), ext, be.doorAlign());
    }

    @Override
    public ResourceLocation getTextureResource(TardisInteriorDoorBlockEntity be) {
        ResourceLocation ext = be.exteriorType() != null ? be.exteriorType() : TardisData.DEFAULT_EXTERIOR;
        return TardisExteriorAssets.interiorDoorFrameTexture(ext);
    }

    @Override
    public ResourceLocation getAnimationResource(TardisInteriorDoorBlockEntity be) {
        return ANIMATION;
    }
}
