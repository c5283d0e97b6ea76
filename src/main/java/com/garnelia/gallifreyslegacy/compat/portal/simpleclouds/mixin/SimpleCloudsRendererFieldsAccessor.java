/*
 * Exposes a getter and a setter for four SimpleCloudsRenderer fields: fogStart, fogEnd,
 * cullFrustum and renderPipelineThisPass. Outside code can then read and replace these values on
 * the renderer instance.
 */
package com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.mixin;

import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;

import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * remap = false keeps the field names exactly as written, with no mapping lookup.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public interface SimpleCloudsRendererFieldsAccessor {
    @Accessor("fogStart")
    float mic$getFogStart();

    @Accessor("fogStart")
    void mic$setFogStart(float value);

    @Accessor("fogEnd")
    float mic$getFogEnd();

    @Accessor("fogEnd")
    void mic$setFogEnd(float value);

    @Accessor("cullFrustum")
    Frustum mic$getCullFrustum();

    @Accessor("cullFrustum")
    void mic$setCullFrustum(Frustum value);

    /**
     * Each getter and setter pair targets the same field, so a value read before a pass can be
     * written back afterward.
     */
    @Accessor("renderPipelineThisPass")
    CloudsRenderPipeline mic$getRenderPipelineThisPass();

    @Accessor("renderPipelineThisPass")
    void mic$setRenderPipelineThisPass(CloudsRenderPipeline value);
}
