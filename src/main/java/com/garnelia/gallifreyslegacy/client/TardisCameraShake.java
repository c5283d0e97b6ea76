/*
 * Keeps a client tick clock and, on each camera-angle event, offsets roll, pitch and yaw by the
 * shake sources. Inside a TARDIS interior, flight and materialisation shakes are summed and added.
 * Impact shake applies wherever the player is while an impulse is pending. Outside, exterior
 * materialisation shake applies instead. clientTick must run every tick to advance the clock, and
 * clearClientState resets every shake source together.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.client.shake.MaterialisationShakeEngine;
import com.garnelia.gallifreyslegacy.client.sound.TardisFlightSync;
import com.garnelia.gallifreyslegacy.config.TardisConfig;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Combines flight, materialisation and impact shakes into camera angle offsets
 * via {@link ViewportEvent.ComputeCameraAngles}.
 */
public final class TardisCameraShake {
  /**
   * Ticks since the last clear, passed as the shared clock to every shake sampler.
   */
  private static float ticks;

  private TardisCameraShake() {
  }

  public static void clearClientState() {
    ticks = 0.0F;
    TardisFlightSync.clearClientState();
    TardisFlightShake.clearClientState();
    TardisImpactShake.clearClientState();
    MaterialisationShakeEngine.clearClientState();
  }

  public static void clientTick() {
    // With no level loaded, all state is cleared every tick, so shakes never carry over into the
    // next world.
    if (Minecraft.getInstance().level == null) {
      clearClientState();
      return;
    }
    ticks += 1.0F;
    TardisFlightShake.clientTick();
  }

  public static void applyTo(ViewportEvent.ComputeCameraAngles event) {
    double feel = TardisConfig.FLIGHT_SHAKE_INTENSITY.get();
    float impact = TardisImpactShake.impulse();
    boolean inside = TardisClientScan.isPlayerInTardisInterior();
    float partial = (float) event.getPartialTick();
    // The render clock is advanced before sampling, so flight shake reads the current tick count.
    TardisFlightShake.advanceRenderClock(ticks);
    TardisFlightShake.Angles flight = inside ? TardisFlightShake.sample(partial, feel)
            : TardisFlightShake.Angles.ZERO;
    TardisFlightShake.Angles materialisation = inside
            ? MaterialisationShakeEngine.sampleInterior(ticks, partial, feel)
            : TardisFlightShake.Angles.ZERO;
    TardisFlightShake.Angles combined = sumAngles(flight, materialisation);
    if (!combined.isZero()) {
      // A configured intensity of zero or less suppresses flight and materialisation offsets even
      // when their sampled angles are nonzero.
      if (feel > 0.0) {
        event.setRoll(event.getRoll() + combined.roll());
        event.setPitch(event.getPitch() + combined.pitch());
        event.setYaw(event.getYaw() + combined.yaw());
      }
    }
    // Impact shake is layered on after the other offsets, whether the player is inside or outside.
    if (impact > 0.0F) {
      TardisImpactShake.applyTo(event, ticks);
    }
    if (!inside) {
      MaterialisationShakeEngine.applyExterior(event, ticks);
    }
  }

  /**
   * When one operand is zero the other is returned as is, with no new object; otherwise the
   * components are added, e.g. pitch 1.5 plus 0.5 gives 2.0.
   */
  private static TardisFlightShake.Angles sumAngles(TardisFlightShake.Angles a, TardisFlightShake.Angles b) {
    if (a.isZero()) {
      return b;
    }
    if (b.isZero()) {
      return a;
    }
    return new TardisFlightShake.Angles(
            a.pitch() + b.pitch(),
            a.yaw() + b.yaw(),
            a.roll() + b.roll());
  }
}
