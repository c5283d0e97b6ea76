package com.garnelia.gallifreyslegacy.api.spi;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * It has a single abstract method, so a lambda fits despite the missing annotation.
 */
public interface ChronologyPolicy {

  /**
   * Filter a chronology engagement.
   *
   * @param tardis The TARDIS engaging.
   * @param action The engagement action.
   * @param targetTime The requested target time.
   * @return true to allow it, false to deny it.
   */
  boolean allow(
      MinecraftServer server,
      TardisHandle tardis,
      Action action,
      long targetTime);

  /**
   * Implementations switching on these constants must handle any constant added later.
   */
  enum Action {
    ENGAGE,
    SCRUB,
    RETURN,
  }
}
