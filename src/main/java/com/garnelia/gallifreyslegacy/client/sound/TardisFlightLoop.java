/*
 * Keeps a single looping flight hum playing on the client, driven once per tick by clientTick.
 * Each tick it works out a target volume from the vortex sync gain, or from the real-world flight
 * gain when sync is silent, scaled by the configured vortex volume and the flight audio level. It
 * also works out a pitch from ride state, then picks the loop sound by hull damage, the flight's
 * sound pack and a default fallback. A loop that ends by itself fades out as outgoing while a
 * fresh copy fades in; one the sound engine dropped restarts at its saved loop position near full
 * volume.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.RealWorldFlightClient;
import com.garnelia.gallifreyslegacy.client.TardisClientFlight;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.content.TardisFlightSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Continuous vortex / engine hum while any TARDIS is in-flight — fades in and out on enter/exit.
 */
public final class TardisFlightLoop {

    private static final float STABLE_PITCH = 1.0f;
    private static final float FADE_IN_START_VOLUME = 0.03f;
    /** Host pack takeoff play-through */
    private static final float INTRO_VOLUME = 0.35f;
    /** Host pack flight loop body */
    private static final float FLIGHT_VOLUME = 0.7f;

    /**
     * The loop currently driven each tick. activeId keeps the sound it was created with even after
     * active is cleared, so the next spawn can tell a same-sound respawn from a change of sound.
     */
    private static TardisHumSoundInstance active;
    private static TardisHumSoundInstance outgoing;
    private static ResourceLocation activeId;
    /**
     * Length of the crossfade in which outgoing is pulled down while its replacement fades in.
     */
    private static final int STREAM_CROSSFADE_TICKS = 12;
    private static int streamCrossfadeTicks;
    /**
     * Loop position saved when the engine dropped active; it is passed once to the next new
     * instance and then reset to 0.
     */
    private static float pendingLoopResume;
    /** Ticks during which a restarted loop starts at its full target volume after the sound engine dropped it. */
    private static int snapVolumeTicks;
    private static final int SNAP_VOLUME_TICKS = 8;

    private TardisFlightLoop() {}

    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            stop(mc);
            return;
        }

        // An outgoing loop that has finished, or is no longer playing, ends the crossfade.
        if (outgoing != null && (outgoing.isStopped() || !mc.getSoundManager().isActive(outgoing))) {
            outgoing = null;
            streamCrossfadeTicks = 0;
        }

        // Active has either been stopped by its own logic, which leads to a crossfade into a
        // same-sound respawn. Or it is still unstopped but no longer playing, meaning the sound
        // engine dropped it, which leads to a restart at the saved position with snapped volume.
        if (active != null && (active.isStopped() || !mc.getSoundManager().isActive(active))) {
            boolean engineDrop = !active.isStopped();
            // Only one outgoing loop is kept; an older one is cut at once.
            if (outgoing != null) {
                mc.getSoundManager().stop(outgoing);
                outgoing = null;
            }
            streamCrossfadeTicks = 0;
            if (!engineDrop) {
                outgoing = active;
                outgoing.fadeOutAndStop();
                streamCrossfadeTicks = STREAM_CROSSFADE_TICKS;
            } else {
                pendingLoopResume = active.loopProgress();
                mc.getSoundManager().stop(active);
                snapVolumeTicks = SNAP_VOLUME_TICKS;
            }
            active = null;
        }

        // Counted down before the spawn below, so a restart in the same tick as the drop still
        // sees the window (8 becomes 7, still above 0).
        if (snapVolumeTicks > 0) {
            snapVolumeTicks--;
        }

        float syncGain = TardisFlightSync.vortexLoopGain();
        boolean realWorld = syncGain <= 0.0f
                && RealWorldFlightClient.soundGain() > 0.0f;
        if (realWorld) {
            syncGain = RealWorldFlightClient.soundGain();
        }
        // Example outside real-world flight: sync gain 1 in takeoff (state 1) with ride intensity
        // 0 gives 0.35 × 0.55 = 0.1925, then that is multiplied by the config volume and
        // audioFlightVolume. In real-world flight the real-world gain is scaled only by the config
        // volume.
        float target = syncGain > 0.0f
                ? (realWorld ? syncGain
                : scaledVolume(syncGain) * (0.55f + 0.45f * TardisClientFlight.rideIntensity())) * (float)
                ((double) TardisConfig.FLIGHT_VORTEX_VOLUME.get())
                * (realWorld ? 1f : TardisClientFlight.audioFlightVolume())
                : 0f;
        // With no gain the current loop fades out rather than being cut.
        if (target <= 0f) {
            if (active != null) {
                active.fadeOutAndStop();
            }
            return;
        }

        float targetPitch = realWorld
                ? RealWorldFlightClient.soundPitch()
                : targetPitch();
        ResourceLocation soundId = resolveLoop(mc);
        if (soundId == null) {
            if (active != null) {
                active.fadeOutAndStop();
            }
            return;
        }

        // The same sound is still wanted, so the instance is kept alive and steered toward the new
        // targets.
        if (active != null && soundId.equals(activeId)) {
            active.keepAlive();
            active.setTargetVolume(target);
            active.setTargetPitch(targetPitch);
            if (outgoing != null && streamCrossfadeTicks > 0) {
                // p runs 0, 1/12, …, 11/12 as the counter falls from 12 to 1. That takes
                // outgoing's target from the full target down to target/12 before updates to it
                // stop.
                float p = 1f - streamCrossfadeTicks / (float) STREAM_CROSSFADE_TICKS;
                outgoing.setTargetVolume(target * (1f - p));
                streamCrossfadeTicks--;
            }
        } else {
            if (active != null) {
                mc.getSoundManager().stop(active);
            }
            // A replacement for a loop that ended on its own starts at 85% of target, to hide the
            // seam. After an engine drop it starts at the full target (at least 0.03). Otherwise
            // it fades in from 0.03.
            boolean respawn = outgoing != null && soundId.equals(activeId);
            boolean snap = snapVolumeTicks > 0;
            float startVolume = snap
                    ? Math.max(target, FADE_IN_START_VOLUME)
                    : (respawn ? target * 0.85f : FADE_IN_START_VOLUME);
            float loopResume = pendingLoopResume;
            pendingLoopResume = 0f;
            active = new TardisHumSoundInstance(
                    soundId, startVolume, targetPitch, loopResume);
            active.setTargetVolume(target);
            active.setTargetPitch(targetPitch);
            activeId = soundId;
            mc.getSoundManager().play(active);
        }
    }

    /** Scales the gain by flight state — quieter during takeoff. */
    private static float scaledVolume(float syncGain) {
        // State 1 (takeoff) uses INTRO_VOLUME; every other state uses FLIGHT_VOLUME.
        int state = TardisClientFlight.flightState();
        if (state == 1) {
            return INTRO_VOLUME * syncGain;
        }
        if (state == 3) {
            return FLIGHT_VOLUME * syncGain;
        }
        return FLIGHT_VOLUME * syncGain;
    }

    /** Pitch rises with ride intensity, throttle feel, throttle shake and the beat accent. */
    private static float targetPitch() {
        if (!TardisClientFlight.flying()) {
            return STABLE_PITCH;
        }
        float ride = TardisClientFlight.rideIntensity();
        float ingress = TardisClientFlight.vortexIngress();
        float feel = TardisClientFlight.throttleFeelNorm();
        float beat = TardisFlightSync.beatAccent();
        float warp = (TardisClientFlight.throttleShakeMultiplier() - 1f) * ingress;
        // Example with ride 1, throttle feel 1 and no shake or beat: 1 + 1 × (0.032 + 0.055) =
        // 1.087.
        return STABLE_PITCH + ride * (0.032f + feel * 0.055f) + warp * 0.010f + beat * 0.008f;
    }

    /**
     * Candidates are tried in order: the damaged loop, the flight's pack loop, then the default
     * pack loop. Each pack candidate is used only if the sound manager has it registered, and null
     * means no loop plays.
     */
    private static ResourceLocation resolveLoop(Minecraft mc) {
        ResourceLocation hurt = damagedLoop(mc);
        if (hurt != null) {
            return hurt;
        }
        ResourceLocation soundId =
                TardisFlightSounds.resolveFlightLoop(
                        TardisClientFlight.flightLoopSoundRoot());
        if (soundId != null && mc.getSoundManager().getSoundEvent(soundId) != null) {
            return soundId;
        }
        ResourceLocation fallback = ResourceLocation.fromNamespaceAndPath(
                "gallifreys_legacy", "sound_packs/default/flight");
        if (mc.getSoundManager().getSoundEvent(fallback) != null) {
            return fallback;
        }
        return null;
    }

    private static ResourceLocation damagedLoop(Minecraft mc) {
        // Not flying (state 0) gives no damage variant. Otherwise a hull at or below 10% picks the
        // broken loop and one at or below 40% the damaged loop, each only when that sound is
        // registered.
        if (TardisClientFlight.flightState() == 0) {
            return null;
        }
        float percent = TardisClientScan.hullHealthPercent();
        String path = percent <= 10f ? "tardis/flight_loop_broken"
                : percent <= 40f ? "tardis/flight_loop_damaged"
                : null;
        if (path == null) {
            return null;
        }
        ResourceLocation id = TardisMod.id(path);
        return mc.getSoundManager().getSoundEvent(id) != null ? id : null;
    }

    /**
     * Cuts both loops at once without fading and drops the saved resume position and snap window,
     * so the next flight starts with a fresh fade-in.
     */
    public static void stop(Minecraft mc) {
        pendingLoopResume = 0f;
        snapVolumeTicks = 0;
        if (active != null) {
            mc.getSoundManager().stop(active);
            active = null;
            activeId = null;
        }
        if (outgoing != null) {
            mc.getSoundManager().stop(outgoing);
            outgoing = null;
            streamCrossfadeTicks = 0;
        }
    }
}
