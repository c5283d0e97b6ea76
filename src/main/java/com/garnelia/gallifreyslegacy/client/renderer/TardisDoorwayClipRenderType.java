package com.garnelia.gallifreyslegacy.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Render type for a shell seen through its own doorway: the doorway clip shader discards what
 * lies behind the doorway plane inside the door rectangle (uniforms ClipPlane, DoorCenter,
 * DoorAxisW, DoorAxisH and DoorHalf, written by TardisDoorwayGeoCull). Otherwise drawn like an
 * entity cutout with no culling.
 */
public final class TardisDoorwayClipRenderType extends RenderType {
    /**
     * Stays null until setClipShader runs; until then the stock cutout entity shader draws the
     * shell unclipped.
     */
    @Nullable
    private static ShaderInstance clipShader;

    private static final RenderStateShard.ShaderStateShard CLIP_SHADER =
            new RenderStateShard.ShaderStateShard(() -> clipShader != null
                    ? clipShader : GameRenderer.getRendertypeEntityCutoutNoCullShader());

    /** One RenderType per texture, built on first request. */
    private static final Function<ResourceLocation, RenderType> CLIPPED = Util.memoize(TardisDoorwayClipRenderType::build);

    private TardisDoorwayClipRenderType(final String name, final VertexFormat format, final VertexFormat.Mode mode,
                                        final int bufferSize, final boolean affectsCrumbling, final boolean sortOnUpload,
                                        final Runnable setup, final Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    public static void setClipShader(final ShaderInstance shader) {
        clipShader = shader;
    }

    /** The loaded clip shader, or null before the shaders are registered. */
    @Nullable
    public static ShaderInstance shader() {
        return clipShader;
    }

    /** The clipped render type for a texture. */
    public static RenderType clipped(final ResourceLocation texture) {
        return CLIPPED.apply(texture);
    }

    private static RenderType build(final ResourceLocation texture) {
        final RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(CLIP_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(NO_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .createCompositeState(true);
        return create("tardis_doorway_clip", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256,
                true, false, state);
    }
}
