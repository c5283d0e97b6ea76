package com.garnelia.gallifreyslegacy.api.client;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only extension point for the interior's ambient hum.
 *
 * <p><b>Dispatch:</b> {@link TardisClientApi#resolveHum} asks each registered provider in order and
 * uses the first non-null result, otherwise the caller's fallback. Return {@code null} to leave the
 * choice to the next provider or the fallback.
 */
@FunctionalInterface
public interface AmbientHumProvider {

    /**
     * Resolves the ambient-hum sound id, or {@code null} to leave the choice to others.
     *
     * @param interiorType the interior type id, or {@code null}.
     * @param exteriorType the exterior type id, or {@code null}.
     * @return a sound resource location, or {@code null}.
     */
    @Nullable
    ResourceLocation humSound(
            @Nullable ResourceLocation interiorType, @Nullable ResourceLocation exteriorType);

    /** Variant that also receives the selected pack. Defaults to the two-argument form. */
    @Nullable
    default ResourceLocation humSound(
            @Nullable ResourceLocation interiorType,
            @Nullable ResourceLocation exteriorType,
            @Nullable String themePackId) {
        // The pack id is dropped here, so a provider that implements only the two-argument form
        // gives the same hum for every pack. TardisClientApi.resolveHum always calls this
        // three-argument form.
        return this.humSound(interiorType, exteriorType);
    }
}
