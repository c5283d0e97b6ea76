/*
 * Points the TARDIS key item's GeckoLib model at three fixed resources, so every key renders with
 * the same geometry, gold texture and animation regardless of the item instance.
 */
package com.garnelia.gallifreyslegacy.client.model;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TardisKeyModel extends GeoModel<TardisKeyItem> {

  @Override
  public ResourceLocation getModelResource(TardisKeyItem animatable) {
    return TardisMod.id("geo/item/tardis_key.geo.json");
  }

  @Override
  public ResourceLocation getTextureResource(TardisKeyItem animatable) {
    // The animatable is ignored, so the texture never varies.
    return TardisMod.id("textures/item/key/gold.png");
  }

  @Override
  public ResourceLocation getAnimationResource(TardisKeyItem animatable) {
    return TardisMod.id("animations/item/tardis_key.animation.json");
  }
}
