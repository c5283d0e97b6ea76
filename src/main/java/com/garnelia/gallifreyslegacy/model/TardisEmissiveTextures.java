package com.garnelia.gallifreyslegacy.model;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the co-located emissive glow-mask texture for a TARDIS texture.
 * Convention: {@code <path>_glowmask.<ext>} next to the base texture.
 * Existence is cached per base texture; the cache is cleared on
 * {@link TardisGeoResources} reload.
 */
public final class TardisEmissiveTextures {

    public static final String GLOWMASK_SUFFIX = "_glowmask";

    /** base texture → does a glowmask sibling exist. Cleared on resource reload. */
    private static final ConcurrentHashMap<ResourceLocation, Boolean> EXISTS = new ConcurrentHashMap<>();

    static {
        // Registered once, when the class first loads, so each reload drops every cached answer.
        TardisGeoResources.onReload(EXISTS::clear);
    }

    private TardisEmissiveTextures() {}

    /** {@code .../name.png} → {@code .../name_glowmask.png}; a path without an extension gets the suffix appended. */
    public static ResourceLocation glowmaskOf(ResourceLocation texture) {
        String path = texture.getPath();
        // Only the last dot counts. For example, tardis/box.png becomes tardis/box_glowmask.png.
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return ResourceLocation.fromNamespaceAndPath(texture.getNamespace(), path + GLOWMASK_SUFFIX);
        }
        return ResourceLocation.fromNamespaceAndPath(texture.getNamespace(),
                path.substring(0, dot) + GLOWMASK_SUFFIX + path.substring(dot));
    }

    /** True when the base texture has a co-located glowmask sibling (cached). */
    public static boolean hasGlowmask(@Nullable ResourceLocation texture) {
        // ConcurrentHashMap rejects null keys, so null is answered before the cache lookup.
        if (texture == null) {
            return false;
        }
        // Both true and false are cached, so each texture is checked once until the next reload.
        return EXISTS.computeIfAbsent(texture, tex -> TardisExteriorAssets.textureExists(glowmaskOf(tex)));
    }
}
