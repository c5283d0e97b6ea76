package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.access.KeyMaterial;
import com.garnelia.gallifreyslegacy.client.model.TardisKeyModel;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Custom GeckoLib item renderer that swaps the texture per key material,
 * derived from the {@link KeyMaterial} of the item stack currently being rendered
 * (gold when there is no stack). While the slot overlay flag is set it uses
 * {@link KeySlotOverlayRenderType}, otherwise a cutout render type.
 */
public class TardisKeyRenderer extends GeoItemRenderer<TardisKeyItem> {

    /**
     * This is a static flag shared by every key renderer. It must be set before the slot overlay
     * pass and cleared after it. Otherwise later key renders keep the overlay render type.
     */
    private static boolean slotOverlay;

    public TardisKeyRenderer() {
        super(new TardisKeyModel());
    }

    public static void setSlotOverlay(boolean slotOverlayPass) {
        slotOverlay = slotOverlayPass;
    }

    @Override
    public ResourceLocation getTextureLocation(TardisKeyItem animatable) {
        // A null or empty stack falls back to the gold texture. Otherwise the texture follows the
        // stack's KeyMaterial.
        if (currentItemStack != null && !currentItemStack.isEmpty()) {
            return TardisMod.id(KeyMaterial.of(currentItemStack).texturePath());
        }
        return TardisMod.id("textures/item/key/gold.png");
    }

    @Override
    public RenderType getRenderType(TardisKeyItem animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // The overlay flag takes precedence over the cutout type for every texture.
        if (slotOverlay) {
            return KeySlotOverlayRenderType.of(texture);
        }
        return RenderType.entityCutoutNoCull(texture);
    }
}
