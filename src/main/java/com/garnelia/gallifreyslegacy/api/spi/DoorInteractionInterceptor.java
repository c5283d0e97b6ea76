package com.garnelia.gallifreyslegacy.api.spi;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;

import net.minecraft.server.MinecraftServer;

/**
 * It has a single abstract method, so a lambda fits. FORCE_OPEN and FORCE_CLOSE override the
 * requested direction.
 */
public interface DoorInteractionInterceptor {

  /**
   * Intercept a door interaction.
   *
   * @param tardis The TARDIS.
   * @param door The door being interacted with.
   * @param opening Whether the door is being opened (vs closed).
   * @return ALLOW to permit normal behavior, DENY to block it, FORCE_OPEN to open regardless,
   *     FORCE_CLOSE to close regardless.
   */
  Decision intercept(
      MinecraftServer server,
      TardisHandle tardis,
      DoorLeaf door,
      boolean opening);

  /**
   * ALLOW keeps normal behaviour. DENY blocks the interaction.
   */
  enum Decision {
    ALLOW,
    DENY,
    FORCE_OPEN,
    FORCE_CLOSE,
  }
}
