package com.garnelia.gallifreyslegacy.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render type for a key drawn over a keyring's inventory slot: an entity cutout with no depth
 * test, so the key always shows on top of the keyring icon beneath it.
 */
public final class KeySlotOverlayRenderType extends RenderType {

    /** One RenderType per key texture, built on first request. */
    private static final Function<ResourceLocation, RenderType> OVERLAY_TYPES = Util.memoize(KeySlotOverlayRenderType::build);

    private KeySlotOverlayRenderType(final String name, final VertexFormat format, final VertexFormat.Mode mode,
                                     final int bufferSize, final boolean affectsCrumbling, final boolean sortOnUpload,
                                     final Runnable setup, final Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    public static RenderType of(final ResourceLocation texture) {
        return OVERLAY_TYPES.apply(texture);
    }

    private static RenderType build(final ResourceLocation texture) {
        final RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(NO_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setDepthTestState(NO_DEPTH_TEST)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .createCompositeState(true);
        return create("tardis_key_slot_overlay", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256,
                true, false, state);
    }
}
