package com.garnelia.gallifreyslegacy.api.spi;

import com.garnelia.gallifreyslegacy.api.console.ConsoleAction;
import com.garnelia.gallifreyslegacy.api.landing.LandingScoreModifier;
import com.garnelia.gallifreyslegacy.api.landing.LandingValidator;
import com.garnelia.gallifreyslegacy.api.tardis.Hooks;

/**
 * @deprecated Superseded by {@link Hooks}. Retained only for source compatibility: apart from
 *     {@code DOORWAY_POLICIES}, the registry fields forward to the {@code Hooks} registries, so
 *     both surfaces register into the same pipelines; migrate to {@code Hooks}.
 */
@Deprecated(forRemoval = true)
public final class TardisExtensions {

  /**
   * Same instance as the Hooks field, so an id registered here and in Hooks replaces the earlier
   * registration.
   */
  public static final ExtensionRegistry<FlightCostModifier> FLIGHT_COST =
      Hooks.FLIGHT_COST;
  public static final ExtensionRegistry<LandingValidator> LANDING_VALIDATORS =
      Hooks.LANDING_VALIDATORS;
  public static final ExtensionRegistry<LandingScoreModifier> LANDING_SCORES =
      Hooks.LANDING_SCORES;
  public static final ExtensionRegistry<DoorInteractionInterceptor> DOOR_INTERCEPTORS =
      Hooks.DOOR_INTERCEPTORS;
  /**
   * A fresh registry shared with nothing, unlike every other field here.
   */
  public static final ExtensionRegistry<DoorwayModePolicy> DOORWAY_POLICIES = new ExtensionRegistry<>();
  /**
   * Field names differ here. CHRONOLOGY_POLICIES is Hooks.CHRONOLOGY, and KEY_USE_POLICIES is
   * Hooks.KEY_USE.
   */
  public static final ExtensionRegistry<ChronologyPolicy> CHRONOLOGY_POLICIES =
      Hooks.CHRONOLOGY;
  public static final ExtensionRegistry<ConsoleAction> CONSOLE_ACTIONS =
      Hooks.CONSOLE_ACTIONS;
  public static final ExtensionRegistry<KeyUsePolicy> KEY_USE_POLICIES =
      Hooks.KEY_USE;
  public static final ExtensionRegistry<ArtronSourcePolicy> ARTRON_SOURCES =
      Hooks.ARTRON_SOURCES;
  public static final ExtensionRegistry<ArtronDrawPolicy> ARTRON_DRAWS =
      Hooks.ARTRON_DRAWS;

  private TardisExtensions() {}
}
