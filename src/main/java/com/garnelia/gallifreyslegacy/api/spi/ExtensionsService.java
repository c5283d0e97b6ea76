/*
 * Offers old instance-style access to the extension registries. Each method returns the matching
 * static field of TardisExtensions, and the class keeps no state of its own. The returned objects
 * are the live registries themselves, not snapshots. So a register or unregister call through this
 * class changes the same pipelines as the Hooks registries that those fields alias, except for
 * doorway policies.
 */
package com.garnelia.gallifreyslegacy.api.spi;

import com.garnelia.gallifreyslegacy.api.console.ConsoleAction;
import com.garnelia.gallifreyslegacy.api.landing.LandingScoreModifier;
import com.garnelia.gallifreyslegacy.api.landing.LandingValidator;

/**
 * Deprecated accessor kept for source compatibility only. Returns the {@link TardisExtensions}
 * registries. New code should use {@code com.garnelia.gallifreyslegacy.api.tardis.Hooks}
 * directly.
 */
@Deprecated(forRemoval = true)
public final class ExtensionsService {

  /**
   * The only instance, since the constructor is private.
   */
  public static final ExtensionsService INSTANCE = new ExtensionsService();

  private ExtensionsService() {}

  public ExtensionRegistry<FlightCostModifier> flightCost() {
    // Returns the live registry shared with Hooks, so extensions registered through it take effect
    // wherever Hooks.FLIGHT_COST is consulted.
    return TardisExtensions.FLIGHT_COST;
  }

  public ExtensionRegistry<LandingValidator> landingValidators() {
    return TardisExtensions.LANDING_VALIDATORS;
  }

  public ExtensionRegistry<LandingScoreModifier> landingScores() {
    return TardisExtensions.LANDING_SCORES;
  }

  public ExtensionRegistry<DoorInteractionInterceptor> doorInterceptors() {
    return TardisExtensions.DOOR_INTERCEPTORS;
  }

  @Deprecated
  public ExtensionRegistry<DoorwayModePolicy> doorwayPolicies() {
    // DOORWAY_POLICIES is its own new registry and is not linked to any Hooks registry. Entries
    // added here are therefore not seen by any Hooks pipeline.
    return TardisExtensions.DOORWAY_POLICIES;
  }

  public ExtensionRegistry<ChronologyPolicy> chronologyPolicies() {
    return TardisExtensions.CHRONOLOGY_POLICIES;
  }

  public ExtensionRegistry<ConsoleAction> consoleActions() {
    return TardisExtensions.CONSOLE_ACTIONS;
  }

  public ExtensionRegistry<KeyUsePolicy> keyUsePolicies() {
    // The registry behind Hooks.KEY_USE. A policy added here can veto binding, minting, entering
    // while locked, or toggling the lock.
    return TardisExtensions.KEY_USE_POLICIES;
  }

  public ExtensionRegistry<ArtronSourcePolicy> artronSources() {
    return TardisExtensions.ARTRON_SOURCES;
  }

  public ExtensionRegistry<ArtronDrawPolicy> artronDraws() {
    // Draw policies adjust artron amounts being drawn by a subsystem, while artronSources adjusts
    // amounts a pool is about to gain.
    return TardisExtensions.ARTRON_DRAWS;
  }
}
