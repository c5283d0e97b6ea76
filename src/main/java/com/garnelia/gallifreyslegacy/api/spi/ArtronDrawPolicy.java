package com.garnelia.gallifreyslegacy.api.spi;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;

import net.minecraft.server.MinecraftServer;

/**
 * A functional interface, so a lambda can be registered. Returning amount unchanged leaves the
 * draw as it was.
 */
@FunctionalInterface
public interface ArtronDrawPolicy {

  /**
   * Modify the artron draw amount for a subsystem.
   *
   * @param tardis The TARDIS being drawn from.
   * @param subsystem The subsystem performing the draw.
   * @param amount The draw amount before modification.
   * @return The modified draw amount.
   */
  double modifyDraw(
      MinecraftServer server,
      TardisHandle tardis,
      ArtronSubsystem subsystem,
      double amount);
}
