/*
 * Turns the client flight state (1 takeoff, 2 flight, 3 landing) and the per-exterior sound
 * envelopes into control values for shake and vortex audio. clientTick must run once per client
 * tick: it eases a smoothed beat toward the current takeoff or landing amplitude and, during the
 * vortex travel leg, derives a cruise modulation from the flight-loop envelope. beatAccent and
 * vortexLoopGain then read those shared statics, and clearClientState resets them. Progress
 * queries prefer the locally playing cue from TardisFlightSoundFx over the client flight's own
 * progress. Where an envelope is invalid, amplitude and drive fall back to procedural curves.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisClientFlight;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.client.shake.MaterialisationClock;
import com.garnelia.gallifreyslegacy.client.shake.MaterialisationShakeEngine;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Bridges authored flight/land envelopes to materialisation shake amplitude
 * and vortex loop gating.
 */
public final class TardisFlightSync {

	/** Short vortex outro on landing. */
	private static final int LANDING_VORTEX_OUTRO_TICKS = 18;

	private static float prevPhaseProgress;
	private static float prevPhaseAmp;
	/**
	 * Multiplier applied to the vortex loop gain; it is set from the flight envelope during the
	 * travel leg and eases back toward 1 otherwise.
	 */
	private static float cruiseModulation = 1f;
	/**
	 * Eased takeoff or landing amplitude that beatAccent returns.
	 */
	private static float smoothedBeat;

	private TardisFlightSync() {
	}

	public static void clearClientState() {
		prevPhaseProgress = 0f;
		prevPhaseAmp = 0f;
		cruiseModulation = 1f;
		smoothedBeat = 0f;
	}

	/** Call once per client tick. Flight states: 1 takeoff, 2 flight, 3 landing. */
	public static void clientTick() {
		int state = TardisClientFlight.flightState();
		float progress = phaseProgress();
		float shakeProgress = shakePhaseProgress(state);
		// In states other than 1 and 3 the progress passed here is 0, because phaseProgress maps
		// those states to phase 0; that amplitude is not fed into smoothedBeat.
		float shakeAmp = phaseAmplitude(
				state == 1 || state == 3
						? shakeProgress : progress);
		if (state == 1 || state == 3) {
			// Closes 12% of the gap per tick; the other branch decays by 8% per tick, so a beat of
			// 1 falls to about 0.43 after 10 ticks.
			smoothedBeat = Mth.lerp(0.12f, smoothedBeat, shakeAmp);
		} else {
			// Do not freeze on stale amplitude — fade out between shake phases.
			smoothedBeat = Mth.lerp(0.08f, smoothedBeat, 0f);
		}

		if (state == 2 && TardisClientFlight.vortexTravelLeg()) {
			TardisSoundEnvelope.Envelope flight = flightEnvelope();
			if (flight.isValid()) {
				float fp = TardisClientFlight.flightProgress();
				// Sweeps the envelope twice over the flight plus a slow drift of 0.003 per phase
				// tick, wrapped into 0..1 by Mth.frac.
				float loopPos = Mth.frac(fp * 2f + TardisClientFlight.phaseTicks() * 0.003f);
				// Maps envelope amplitude 0..1 onto 0.72..1; an amplitude of 0.5 gives 0.86.
				cruiseModulation = 0.72f + 0.28f * flight.amplitudeAt(loopPos);
			} else {
				cruiseModulation = 1f;
			}
		} else {
			cruiseModulation = Mth.lerp(0.12f, cruiseModulation, 1f);
		}

		prevPhaseAmp = shakeAmp;
		prevPhaseProgress = state == 1 || state == 3
				? shakeProgress : progress;
	}

	/** Takeoff/landing progress of the client flight state; 0 in other states. */
	public static float shakePhaseProgress() {
		return shakePhaseProgress(TardisClientFlight.flightState());
	}

	private static float shakePhaseProgress(int flightState) {
		return switch (flightState) {
			case 1 -> TardisClientFlight.takeoffProgress();
			case 3 -> TardisClientFlight.landingProgress();
			default -> 0f;
		};
	}

	/**
	 * Playback progress for the primary flight door's TARDIS. Phases: 1 takeoff, 2 land, 0 none.
	 */
	public static float phaseProgress() {
		TardisInteriorDoorBlockEntity door = TardisClientScan.primaryFlightDoor();
		if (door == null || door.tardisId() == null) {
			return 0f;
		}
		// Converts flight state into the phase numbering phaseProgressFor expects: state 1 becomes
		// phase 1, state 3 becomes phase 2, and every other state becomes 0.
		int phase = switch (TardisClientFlight.flightState()) {
			case 1 -> 1;
			case 3 -> 2;
			default -> 0;
		};
		return phaseProgressFor(door.tardisId(), phase,
				TardisClientFlight.flightSoundRoot(), TardisClientFlight.landSoundRoot());
	}

	/**
	 * Resolve playback progress for a flight identity. Prefers local cue playback;
	 * otherwise the client flight's takeoff/landing progress for the primary door.
	 */
	public static float phaseProgressFor(@Nullable UUID tardisId,
	                                     int phase,
	                                     ResourceLocation flightRoot,
	                                     ResourceLocation landRoot) {
		if (tardisId == null || phase == 0) {
			return 0f;
		}
		TardisInteriorDoorBlockEntity door = TardisClientScan.primaryFlightDoor();
		// For the primary door's TARDIS, a local cue position above 1e-4 wins; otherwise the
		// flight state's progress counts only when it matches the requested phase, so asking for
		// phase 2 while still in state 1 returns 0.
		if (door != null && tardisId.equals(door.tardisId())) {
			float local = TardisFlightSoundFx.playbackProgress(tardisId);
			if (local > 1e-4f) {
				return local;
			}
			int flightState = TardisClientFlight.flightState();
			if (flightState == 1
					&& phase == 1) {
				return TardisClientFlight.takeoffProgress();
			}
			if (flightState == 3
					&& phase == 2) {
				return TardisClientFlight.landingProgress();
			}
			return 0f;
		}
		// Any other TARDIS reports progress only while its cue is active, clamped to 0..1.
		if (TardisFlightSoundFx.isCueActive(tardisId)) {
			return Mth.clamp(TardisFlightSoundFx.playbackProgress(tardisId), 0f, 1f);
		}
		return 0f;
	}

	public static float phaseAmplitude(float progress) {
		TardisSoundEnvelope.Envelope env = activePhaseEnvelope();
		// Uses the takeoff or landing envelope for the current flight state; with no valid
		// envelope it falls back to proceduralAmp.
		if (env.isValid()) {
			return env.amplitudeAt(progress);
		}
		return proceduralAmp(progress);
	}

	public static float beatAccent() {
		return smoothedBeat;
	}

	/** Vortex loop gate (0..1). */
	public static float vortexLoopGain() {
		return switch (TardisClientFlight.flightState()) {
			// The travel leg yields the cruise modulation, landing ducks through the land
			// envelope, and takeoff and every other state stay silent.
			case 2 -> TardisClientFlight.vortexTravelLeg()
					? 1f * cruiseModulation : 0f;
			case 3 -> landingVortexGain();
			case 1 -> 0f;
			default -> 0f;
		};
	}

	/**
	 * Vortex ingress (0..1): takeoff follows the takeoff envelope's dematerialisation drive,
	 * the flight leg is fully in, landing uses the interior landing ingress.
	 * Zero while a landing shake is active outside the landing state.
	 */
	public static float vortexIngress() {
		// This check runs before the flying check, so a landing shake outside state 3 forces 0
		// whatever the flight state.
		if (TardisClientFlight.landingShakeActive()
				&& TardisClientFlight.flightState() != 3) {
			return 0f;
		}
		if (!TardisClientFlight.flying()) {
			return 0f;
		}
		int state = TardisClientFlight.flightState();
		if (state == 3) {
			return landingIngress();
		}
		if (state == 2) {
			return 1f;
		}

		TardisSoundEnvelope.Envelope env = takeoffEnvelope();
		float p = TardisClientFlight.takeoffProgress();
		if (env.isValid()) {
			return env.dematerialisationDrive(p);
		}
		// Without an envelope, ingress stays 0 until 42% takeoff progress and then smoothsteps to
		// 1 at 100%; p = 0.71 gives t = 0.5 and an ingress of 0.5.
		return smoothstep(Mth.clamp((p - 0.42f) / 0.58f, 0f, 1f));
	}

	/** Dematerialisation drive for a given progress; smoothstep when no takeoff envelope is available. */
	public static float dematerialisationDrive(float tickProgress) {
		TardisSoundEnvelope.Envelope env = takeoffEnvelope();
		if (env.isValid()) {
			return env.dematerialisationDrive(tickProgress);
		}
		return smoothstep(tickProgress);
	}

	public static int landingTailTicks(@Nullable ResourceLocation landSoundRoot) {
		return MaterialisationShakeEngine.landingTailTicks(landSoundRoot);
	}

	/** Per-cue exterior mix scale (0.25–1) from the slot envelope's amplitude and energy. */
	public static float exteriorVolumeScale(ResourceLocation exteriorType,
			int phase,
			float shellProgress) {
		// Every phase other than 1 reads the land slot.
		String slot = phase == 1 ? "takeoff" : "land";
		TardisSoundEnvelope.Envelope env = TardisSoundEnvelope.forExteriorSlot(exteriorType, slot);
		if (!env.isValid()) {
			return 1f;
		}
		float a = env.amplitudeAt(shellProgress);
		float energy = env.energyAt(shellProgress);
		// Base 0.35 plus up to 0.50 from amplitude and 0.15 from energy; amplitude 0.6 and energy
		// 0.4 give 0.35 + 0.30 + 0.06 = 0.71.
		return Mth.clamp(0.35f + a * 0.50f + energy * 0.15f, 0.25f, 1f);
	}

	private static float landingIngress() {
		return MaterialisationShakeEngine.landingIngressForInterior();
	}

	private static float landingVortexGain() {
		TardisSoundEnvelope.Envelope env = landEnvelope();
		float p = TardisClientFlight.landingProgress();
		// Passes the 18-tick outro length together with landing progress to the land envelope's
		// duck curve.
		return env.landingVortexDuck(p, LANDING_VORTEX_OUTRO_TICKS);
	}

	/** Landing progress for a phasing exterior shell; 0 unless the shell is landing. */
	public static float landingProgressFor(@Nullable UUID tardisId,
			@Nullable TardisClientScan.PhasingSource shell) {
		// Shell phase 2 means landing; a null shell or any other phase gives 0.
		if (shell == null || shell.phase() != 2) {
			return 0f;
		}
		return MaterialisationClock.exteriorLanding(tardisId, shell);
	}

	private static TardisSoundEnvelope.Envelope activePhaseEnvelope() {
		return switch (TardisClientFlight.flightState()) {
			case 1 -> takeoffEnvelope();
			case 3 -> landEnvelope();
			default -> TardisSoundEnvelope.NONE;
		};
	}

	private static TardisSoundEnvelope.Envelope takeoffEnvelope() {
		return TardisSoundEnvelope.forExteriorSlot(TardisClientFlight.flightSoundRoot(), "takeoff");
	}

	private static TardisSoundEnvelope.Envelope landEnvelope() {
		return TardisSoundEnvelope.forExteriorSlot(TardisClientFlight.landSoundRoot(), "land");
	}

	private static TardisSoundEnvelope.Envelope flightEnvelope() {
		return TardisSoundEnvelope.forExteriorSlot(TardisClientFlight.flightLoopSoundRoot(), "flight");
	}

	private static float proceduralAmp(float progress) {
		float p = Mth.clamp(progress, 0f, 1f);
		// Fallback bell curve: 0.5 at both ends and 1 at the midpoint.
		return 0.5f + 0.5f * Mth.sin(p * Mth.PI);
	}

	private static float smoothstep(float t) {
		float c = Mth.clamp(t, 0f, 1f);
		// Smoothstep c*c*(3-2c) on the clamped input; 0.25 maps to 0.15625.
		return c * c * (3f - 2f * c);
	}

	private static float easeOutCubic(float t) {
		float inv = 1f - Mth.clamp(t, 0f, 1f);
		return 1f - inv * inv * inv;
	}
}
