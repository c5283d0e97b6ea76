/*
 * Builds and caches the render types for the cloak effect. One memoized factory hands out a type
 * for each (scene, shell) texture pair; it draws with the shader held in a static field and binds
 * the shell texture to sampler 1 during setup. A second memoized factory hands out a type for each
 * scene texture that uses the stock entity-translucent shader with lightmap and overlay. Both
 * kinds draw translucent, unculled quads in the entity vertex format and write color but not
 * depth.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Render types for the cloaking effect: the cloak shader drawn translucent with no culling over a
 * scene texture, plus a stock entity-translucent fallback.
 */
public final class TardisCloakRenderType extends RenderType {
    /**
     * Stays null until setShader is called. Nothing here checks it before a glass type is drawn.
     */
    @Nullable
    private static ShaderInstance cloakShader;

    /**
     * The supplier reads cloakShader each time the state is set up, not when the shard is built.
     * So glass types created before setShader still pick up the shader once it is set.
     */
    private static final RenderStateShard.ShaderStateShard CLOAK_SHADER =
            new RenderStateShard.ShaderStateShard(() -> cloakShader);

    /** Cache key: scene texture plus the shell texture bound on sampler 1. */
    private record GlassKey(ResourceLocation scene, ResourceLocation shell) {}

    /**
     * Memoized on the record's value equality. Two calls with equal scene and shell locations
     * return the same RenderType instance, so each texture pair is built only once.
     */
    private static final Function<GlassKey, RenderType> GLASS = Util.memoize(key -> buildGlass(key.scene(), key.shell()));
    /**
     * Keyed on the scene texture alone, because the fallback binds no second texture.
     */
    private static final Function<ResourceLocation, RenderType> FALLBACK = Util.memoize(TardisCloakRenderType::buildFallback);

    private TardisCloakRenderType(final String name, final VertexFormat format, final VertexFormat.Mode mode,
                                  final int bufferSize, final boolean affectsCrumbling, final boolean sortOnUpload,
                                  final Runnable setup, final Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /**
     * Replaces the shader for every cached glass type at once, since they all share CLOAK_SHADER.
     */
    public static void setShader(final ShaderInstance shader) {
        cloakShader = shader;
    }

    @Nullable
    public static ShaderInstance shader() {
        return cloakShader;
    }

    /** The cloak render type for a scene texture and a shell texture. */
    public static RenderType glass(final ResourceLocation scene, final ResourceLocation shell) {
        return GLASS.apply(new GlassKey(scene, shell));
    }

    public static RenderType sceneGlass(final ResourceLocation scene) {
        return FALLBACK.apply(scene);
    }

    /**
     * The cloak shader drawn translucent over the scene texture, with the shell texture bound on
     * sampler 1.
     */
    private static RenderType buildGlass(final ResourceLocation scene, final ResourceLocation shell) {
        // The texturing shard binds the shell on texture unit 1 at setup and does nothing on
        // clear. Unit 1 therefore keeps the shell texture after this type is drawn.
        final RenderType.CompositeState glassState = RenderType.CompositeState.builder()
                .setShaderState(CLOAK_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(scene, false, false))
                .setTexturingState(new RenderStateShard.TexturingStateShard("tardis_cloak_shell",
                        () -> RenderSystem.setShaderTexture(1, shell), () -> {}))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(true);
        // Arguments: buffer size 256, affectsCrumbling true, sortOnUpload false. Passing true to
        // createCompositeState above builds the state with outline handling.
        return create("tardis_cloak", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256,
                true, false, glassState);
    }

    private static RenderType buildFallback(final ResourceLocation scene) {
        // Unlike buildGlass, this sets a lightmap and an overlay, which the stock
        // entity-translucent shader samples.
        final RenderType.CompositeState glassState = RenderType.CompositeState.builder()
                .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(scene, false, false))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(true);
        // The name differs from the glass type's, while the format, mode and flags are the same.
        return create("tardis_cloak_glass", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256,
                true, false, glassState);
    }
}
