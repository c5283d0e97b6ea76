package com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors for the GL color texture and depth buffer IDs of a render target.
 */
@Mixin(RenderTarget.class)
public interface RenderTargetIdsAccessor {
    /**
     * Reads and writes the stored color texture and depth buffer IDs directly on the target. No GL
     * object is created or freed by these accessors.
     */
    @Accessor("colorTextureId")
    int mic$getColorTextureId();

    @Accessor("colorTextureId")
    void mic$setColorTextureId(int value);

    @Accessor("depthBufferId")
    int mic$getDepthBufferId();

    @Accessor("depthBufferId")
    void mic$setDepthBufferId(int value);
}
