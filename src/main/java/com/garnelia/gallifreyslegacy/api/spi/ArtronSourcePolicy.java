package com.garnelia.gallifreyslegacy.api.spi;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.power.ArtronPool;

import net.minecraft.server.MinecraftServer;

/**
 * A functional interface, so a lambda can be registered. Returning amount unchanged leaves the
 * gain as it was.
 */
@FunctionalInterface
public interface ArtronSourcePolicy {

  /**
   * Modify the artron gain amount. Called when a TARDIS pool is about to gain artron.
   *
   * @param tardis The TARDIS gaining artron.
   * @param sourcePool The pool about to gain artron.
   * @param amount The gain amount before modification.
   * @return The modified gain amount.
   */
  double modifyGain(
      MinecraftServer server,
      TardisHandle tardis,
      ArtronPool sourcePool,
      double amount);
}
