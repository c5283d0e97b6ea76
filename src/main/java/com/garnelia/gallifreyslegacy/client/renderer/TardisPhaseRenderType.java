package com.garnelia.gallifreyslegacy.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Render types for a shell fading in or out (materialising / dematerialising): the dissolve
 * shader drawn translucent with no culling. Phasing batches opened between
 * {@link #beginFadeFlush} and {@link #endFadeFlush} are flushed together at the end.
 */
public final class TardisPhaseRenderType extends RenderType {
    /**
     * Stays null until setDissolveShader runs; until then the stock translucent entity shader
     * draws the fade.
     */
    @Nullable
    private static ShaderInstance dissolveShader;

    private static final RenderStateShard.ShaderStateShard DISSOLVE_SHADER =
            new RenderStateShard.ShaderStateShard(() -> dissolveShader != null
                    ? dissolveShader : GameRenderer.getRendertypeEntityTranslucentShader());

    /** One RenderType per texture, built on first request. */
    private static final Function<ResourceLocation, RenderType> PHASING = Util.memoize(TardisPhaseRenderType::build);

    /** Phasing types drawn while a fade flush is open, in first-use order. Render thread only. */
    private static final Set<RenderType> PENDING = new LinkedHashSet<>();
    private static boolean fadeFlushOpen;

    private TardisPhaseRenderType(final String name, final VertexFormat format, final VertexFormat.Mode mode,
                                  final int bufferSize, final boolean affectsCrumbling, final boolean sortOnUpload,
                                  final Runnable setup, final Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    public static void setDissolveShader(final ShaderInstance shader) {
        dissolveShader = shader;
    }

    /** The fading render type for a texture. */
    public static RenderType phasing(final ResourceLocation texture) {
        RenderType type = PHASING.apply(texture);
        if (fadeFlushOpen) {
            PENDING.add(type);
        }
        return type;
    }

    /** Opens a fade flush; calling it again while open changes nothing. */
    public static void beginFadeFlush() {
        fadeFlushOpen = true;
    }

    /** Draws every phasing batch begun since {@link #beginFadeFlush} and closes the flush. */
    public static void endFadeFlush() {
        fadeFlushOpen = false;
        if (PENDING.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            // Flushed from the client's main buffer source, where the shell renderers batch them.
            for (RenderType type : PENDING) {
                mc.renderBuffers().bufferSource().endBatch(type);
            }
        }
        PENDING.clear();
    }

    /**
     * Translucent over the texture, lit and overlaid like an entity, sorted on upload so the
     * fading faces blend in order.
     */
    private static RenderType build(final ResourceLocation texture) {
        final RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(DISSOLVE_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .createCompositeState(true);
        return create("tardis_phasing", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256,
                true, true, state);
    }
}
