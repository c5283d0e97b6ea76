package com.garnelia.gallifreyslegacy.api.spi;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.WorldLocation;

import net.minecraft.server.MinecraftServer;

/**
 * A functional interface, so a lambda fits. Returning baseCost leaves the cost unchanged.
 */
@FunctionalInterface
public interface FlightCostModifier {

  /**
   * Modify the artron cost for a departure.
   *
   * @param tardis The traveling TARDIS.
   * @param destination The target location.
   * @param baseCost The cost before modification.
   * @return The modified artron cost.
   */
  double modifyCost(
      MinecraftServer server,
      TardisHandle tardis,
      WorldLocation destination,
      double baseCost);
}
