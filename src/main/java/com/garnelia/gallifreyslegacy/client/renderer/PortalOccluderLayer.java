package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Hands the model to {@link PortalOccluderCapture} so the Iris portal renderer can write its depth
 * over the portal layer it was drawn in (the console, doors and frames then hide what lies behind
 * them inside a doorway). Captures only while a shader pack renders Immersive Portals, the only
 * time the capture is replayed, and never in the shadow pass.
 */
public final class PortalOccluderLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {

    public PortalOccluderLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
                       @Nullable RenderType renderType, MultiBufferSource bufferSource,
                       @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        if (renderType == null
                || !ImmersivePortalsClipCompat.isImmersivePortalsLoaded()
                || !ShaderPackCompat.packShading()
                || ShaderPackCompat.irisShadowsRendering()) {
            return;
        }
        PortalOccluderCapture.capture(getRenderer(), poseStack, animatable, bakedModel, renderType,
                bufferSource, partialTick, packedLight, packedOverlay);
    }
}
