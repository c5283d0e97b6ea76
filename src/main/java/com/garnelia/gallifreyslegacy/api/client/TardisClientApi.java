/*
 * Resolves client-side ambient-hum and flight sounds from two extension registries, and reports
 * whether the player is inside a TARDIS interior. Each resolve method walks its registry's
 * extensions in the order returned, takes the first non-null sound, and otherwise returns the
 * caller's fallback. The shorter overloads pass null for the pack and landing arguments and funnel
 * into the longest form.
 */
package com.garnelia.gallifreyslegacy.api.client;

import com.garnelia.gallifreyslegacy.api.spi.ExtensionRegistry;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/** Public client-only TARDIS extension points. */
@OnlyIn(Dist.CLIENT)
public final class TardisClientApi {

    /**
     * Providers consulted by resolveHum; a provider returning null hands the choice to the next
     * one.
     */
    public static final ExtensionRegistry<AmbientHumProvider> AMBIENT_HUM = new ExtensionRegistry<>();

    /**
     * Providers consulted by resolveFlightSound through their five-argument flightSound form.
     */
    public static final ExtensionRegistry<FlightSoundProvider> FLIGHT_SOUND = new ExtensionRegistry<>();

    private TardisClientApi() {
    }

    public static boolean isPlayerInTardisInterior() {
        return TardisClientScan.isPlayerInTardisInterior();
    }

    @Nullable
    public static ResourceLocation resolveHum(@Nullable ResourceLocation interiorType, @Nullable ResourceLocation exteriorType, @Nullable ResourceLocation fallback) {
        // Passes a null pack id, so providers receive themePackId as null.
        return resolveHum(interiorType, exteriorType, null, fallback);
    }

    @Nullable
    public static ResourceLocation resolveHum(@Nullable ResourceLocation interiorType, @Nullable ResourceLocation exteriorType, @Nullable String themePackId, @Nullable ResourceLocation fallback) {
        // Stops at the first non-null answer, so earlier providers shadow later ones; with no
        // providers the fallback is returned unchanged, and it may itself be null.
        for (AmbientHumProvider provider : AMBIENT_HUM.extensions()) {
            ResourceLocation sound = provider.humSound(interiorType, exteriorType, themePackId);
            if (sound != null) return sound;
        }
        return fallback;
    }

    @Nullable
    public static ResourceLocation resolveFlightSound(@Nullable ResourceLocation exteriorType, boolean takingOff, @Nullable ResourceLocation fallback) {
        return resolveFlightSound(exteriorType, takingOff, null, null, null, fallback);
    }

    @Nullable
    public static ResourceLocation resolveFlightSound(@Nullable ResourceLocation exteriorType, boolean takingOff, @Nullable String themePackId, @Nullable ResourceLocation fallback) {
        return resolveFlightSound(exteriorType, takingOff, themePackId, null, null, fallback);
    }

    @Nullable
    public static ResourceLocation resolveFlightSound(@Nullable ResourceLocation controlTheme, boolean takingOff, @Nullable String controlThemePackId, @Nullable ResourceLocation landTheme, @Nullable String landThemePackId, @Nullable ResourceLocation fallback) {
        for (FlightSoundProvider provider : FLIGHT_SOUND.extensions()) {
            // When landTheme and landThemePackId are null, the default five-argument provider
            // method uses controlTheme and the control pack for landings as well.
            ResourceLocation sound = provider.flightSound(controlTheme, takingOff, controlThemePackId, landTheme, landThemePackId);
            if (sound != null) return sound;
        }
        return fallback;
    }
}
