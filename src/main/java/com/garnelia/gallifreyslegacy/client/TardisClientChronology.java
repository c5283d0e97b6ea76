/*
 * Holds the last chronology state synced from the server for other client code to read. While it
 * is active, each sync shows the view and anchor ticks as an overlay message.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.network.ChronologySyncPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Client mirror of server chronology; shows it as an overlay message while active. */
public final class TardisClientChronology {
  private static boolean active;
  private static long viewTick;
  private static long anchorTick;

  private TardisClientChronology() {
  }

  public static void handleSync(ChronologySyncPayload payload) {
    active = payload.active();
    viewTick = payload.viewTick();
    anchorTick = payload.anchorTick();
    // The fields update even on an inactive sync, but no message is shown then, so any earlier
    // overlay is left as it was.
    if (active) {
      Minecraft mc = Minecraft.getInstance();
      if (mc.player != null) {
        mc.gui.setOverlayMessage(
                Component.translatable("gallifreys_legacy.chrono.hud", viewTick, anchorTick),
                false);
      }
    }
  }

  public static boolean isActive() {
    return active;
  }

  public static long viewTick() {
    return viewTick;
  }

  public static long anchorTick() {
    return anchorTick;
  }

  public static void clear() {
    active = false;
    viewTick = 0L;
    anchorTick = 0L;
  }
}
