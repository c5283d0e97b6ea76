/*
 * Supplies GeckoLib resources for the interior portal frame block entity: geometry and texture
 * come from its variant getters on each call, and every instance shares one animation file.
 */
package com.garnelia.gallifreyslegacy.client.model;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorPortalFrameBlockEntity;

import net.minecraft.resources.ResourceLocation;

public class TardisInteriorPortalFrameModel
    extends AbstractTardisFrameHostGeoModel<TardisInteriorPortalFrameBlockEntity> {

  private static final ResourceLocation ANIMATION =
      TardisMod.id("animations/shared/doors_interior.animation.json");

  @Override
  public ResourceLocation getModelResource(TardisInteriorPortalFrameBlockEntity be) {
    // The block entity's reported variant is used as-is, so a variant change needs nothing here.
    return be.geoVariant();
  }

  @Override
  public ResourceLocation getTextureResource(TardisInteriorPortalFrameBlockEntity be) {
    return be.textureVariant();
  }

  @Override
  public ResourceLocation getAnimationResource(TardisInteriorPortalFrameBlockEntity be) {
    return ANIMATION;
  }
}
