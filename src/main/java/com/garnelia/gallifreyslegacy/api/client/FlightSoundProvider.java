package com.garnelia.gallifreyslegacy.api.client;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only extension point for TARDIS takeoff and landing sounds.
 *
 * <p>{@link TardisClientApi#resolveFlightSound} asks each registered provider in order and uses the
 * first non-null result, otherwise the caller's fallback.
 */
@FunctionalInterface
public interface FlightSoundProvider {

   /**
    * The only abstract method. The longer overloads end here, so exteriorType may be a landing
    * root as well as an exterior type.
    */
   @Nullable ResourceLocation flightSound(@Nullable ResourceLocation exteriorType, boolean takingOff);

   /** Variant that also receives the selected pack. Defaults to the two-argument form. */
   @Nullable
   default ResourceLocation flightSound(
           @Nullable ResourceLocation exteriorType,
           boolean takingOff,
           @Nullable String themePackId) {
      return this.flightSound(exteriorType, takingOff);
   }

   /**
    * Variant with separate takeoff and landing sources. For a landing, the landing root and pack
    * are used where present, otherwise the flight ones; for a takeoff, the flight root and pack.
    * Defaults to {@link #flightSound(ResourceLocation, boolean, String)}.
    */
   @Nullable
   default ResourceLocation flightSound(
           @Nullable ResourceLocation flightSoundRoot,
           boolean takingOff,
           @Nullable String flightPackChoice,
           @Nullable ResourceLocation landSoundRoot,
           @Nullable String landPackChoice) {
      // For a landing, the root and the pack each fall back on their own. A land root with a null
      // land pack is paired with the flight pack choice.
      if (!takingOff) {
         ResourceLocation root = landSoundRoot != null ? landSoundRoot : flightSoundRoot;
         String choice = landPackChoice != null ? landPackChoice : flightPackChoice;
         return this.flightSound(root, false, choice);
      }
      // A takeoff ignores landSoundRoot and landPackChoice entirely.
      return this.flightSound(flightSoundRoot, true, flightPackChoice);
   }
}
