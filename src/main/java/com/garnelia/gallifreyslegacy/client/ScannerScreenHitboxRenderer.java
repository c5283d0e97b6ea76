/*
 * Renderer for the scanner screen hitbox entity; it casts no shadow and adds no drawing of its own
 * beyond the base entity renderer.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.portal.ScannerScreenHitbox;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public class ScannerScreenHitboxRenderer extends EntityRenderer<ScannerScreenHitbox> {
  public ScannerScreenHitboxRenderer(EntityRendererProvider.Context context) {
    super(context);
    // A zero radius means no ground shadow is drawn under the hitbox.
    this.shadowRadius = 0.0F;
  }

  @Override
  public ResourceLocation getTextureLocation(ScannerScreenHitbox entity) {
    // The block atlas is returned only because the base renderer requires a texture.
    return InventoryMenu.BLOCK_ATLAS;
  }
}
