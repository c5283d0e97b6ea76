package com.garnelia.gallifreyslegacy.api.spi;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.doorway.DoorwayMode;

import net.minecraft.server.MinecraftServer;

/**
 * Registered only in TardisExtensions.DOORWAY_POLICIES, a standalone registry that is not shared
 * with Hooks.
 */
@Deprecated
public interface DoorwayModePolicy {

  /**
   * Allow or deny a doorway mode transition.
   *
   * @param tardis The TARDIS changing mode.
   * @param from The current mode.
   * @param to The target mode.
   * @return true to allow the transition, false to deny it.
   */
  boolean allowChange(
      MinecraftServer server,
      TardisHandle tardis,
      DoorwayMode from,
      DoorwayMode to);
}
