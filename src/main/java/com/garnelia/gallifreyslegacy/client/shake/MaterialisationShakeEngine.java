/*
 * Drives materialisation camera shake on the client through two independent sessions: an interior
 * one that follows the local flight state, and an exterior one that follows the nearest phasing
 * shell within 28 blocks. clientTick must run once per client tick. It decays both sessions, then
 * advances the interior and exterior state machines. Those reset a session when a leg starts or
 * changes kind, and start a landing tail when a landing leg ends. sampleInterior and applyExterior
 * read this shared static state while rendering and route it through sampleSession.
 * clearClientState wipes all of it.
 */
package com.garnelia.gallifreyslegacy.client.shake;

import com.garnelia.gallifreyslegacy.client.TardisClientFlight;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.client.TardisFlightShake;
import com.garnelia.gallifreyslegacy.client.TardisGroundTremorEnvironment;
import com.garnelia.gallifreyslegacy.client.TardisPhaseThudAngles;
import com.garnelia.gallifreyslegacy.config.TardisConfig;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client orchestration for materialization shake — interior rumble and exterior camera shake.
 */
public final class MaterialisationShakeEngine {

	/**
	 * Distance band for exterior shake: full proximity at or inside 2 blocks, cubic falloff to
	 * zero at 28.
	 */
	private static final double EXTERIOR_INNER = 2.0;
	private static final double EXTERIOR_OUTER = 28.0;

	/**
	 * Each session keeps its own thuds, profile and landing tail, so interior and exterior shake
	 * can overlap or fade independently.
	 */
	private static final MaterialisationSession interior = new MaterialisationSession();
	private static final MaterialisationSession exterior = new MaterialisationSession();

	/**
	 * The shell the exterior session was last reset for. A change of id or phase triggers
	 * onExteriorShellChanged.
	 */
	@Nullable
	private static UUID trackedExteriorId;
	private static int trackedExteriorPhase;
	/**
	 * 0..1 from proximityGain; the environment gain comes from the ground tremor sample and
	 * defaults to 1.
	 */
	private static float exteriorProximity;
	private static float exteriorEnvironmentGain = 1f;
	/**
	 * True while a leg is driving its session. A session can still move after this goes false,
	 * which is why the samplers also check isMotionActive.
	 */
	private static boolean interiorLegActive;
	private static boolean exteriorLegActive;

	private MaterialisationShakeEngine() {}

	/**
	 * Empties thuds, tracking, gains and both landing tails, so no shake survives into later
	 * ticks.
	 */
	public static void clearClientState() {
		interior.thuds.clear();
		exterior.thuds.clear();
		trackedExteriorId = null;
		trackedExteriorPhase = 0;
		exteriorProximity = 0f;
		exteriorEnvironmentGain = 1f;
		exteriorLegActive = false;
		interiorLegActive = false;
		interior.landingTailTotal = 0;
		interior.landingTailTicks = 0;
		exterior.landingTailTotal = 0;
		exterior.landingTailTicks = 0;
	}

	/* ------------------------------------------------------------------ */
	/* Tick                                                                */
	/* ------------------------------------------------------------------ */

	public static void clientTick() {
		// Both sessions decay before the state machines feed new progress into them.
		interior.tickDecay();
		exterior.tickDecay();
		tickInterior();
		tickExterior();
	}

	/* ------------------------------------------------------------------ */
	/* Gates / mix probes                                                  */
	/* ------------------------------------------------------------------ */

	public static boolean interiorThudActive() {
		// A tail running after the interior leg ended does not count here, because
		// interiorLegActive is already false by then.
		return interiorLegActive && !interior.thuds.isIdle();
	}

	public static boolean interiorLandingThudActive() {
		return interior.hasLandingThud();
	}

	public static float interiorLandingIngress() {
		return interior.landingIngress;
	}

	/**
	 * Unlike interiorLandingIngress, this returns 0 unless an interior landing leg is running.
	 */
	public static float landingIngressForInterior() {
		if (interiorLegActive && !interior.takeoff) {
			return interior.landingIngress;
		}
		return 0f;
	}

	/**
	 * Uses the landing profile for landRoot when given, otherwise whatever profile the interior
	 * session currently holds.
	 */
	public static int landingTailTicks(@Nullable ResourceLocation landRoot) {
		MaterialisationProfile p = landRoot != null
			? MaterialisationProfile.forSlot(landRoot, true)
			: interior.profile;
		return p.tailFadeTicks();
	}

	/* ------------------------------------------------------------------ */
	/* Interior camera                                                     */
	/* ------------------------------------------------------------------ */

	public static TardisFlightShake.Angles sampleInterior(float tickClock, float partialTick, double strength) {
		// Returns ZERO only when there is neither a leg nor leftover motion, so shake continues
		// through a landing tail.
		if (!interiorLegActive && !interior.isMotionActive()) {
			return TardisFlightShake.Angles.ZERO;
		}
		// Takeoff uses the roughness stored on the session, while landing reads the live landing
		// roughness.
		float rough = interior.takeoff
			? interior.lastRoughness
			: TardisClientFlight.landingRoughness();
		return sampleSession(interior, tickClock, partialTick, strength, rough, 1f, 1f);
	}

	/* ------------------------------------------------------------------ */
	/* Exterior camera (viewport)                                          */
	/* ------------------------------------------------------------------ */

	public static boolean applyExterior(ViewportEvent.ComputeCameraAngles event, float tickClock) {
		// Exterior shake is suppressed while the player is inside an interior.
		if (TardisClientScan.isPlayerInTardisInterior()) {
			return false;
		}
		if (!exteriorLegActive && !exterior.isMotionActive()) {
			return false;
		}

		double strength = TardisConfig.FLIGHT_SHAKE_INTENSITY.get();
		double nearbyBoost = TardisConfig.IMPACT_SHAKE_NEARBY_MULTIPLIER.get();
		// With strength 1 and nearbyBoost 1 the amplitude is 1 × (0.55 + 0.85) = 1.4. A zero or
		// negative strength skips shake entirely.
		double amplitude = strength * (0.55 + nearbyBoost * 0.85);
		if (amplitude <= 0.0) {
			return false;
		}

		// Squared proximity times environment gain, capped at 1.35; for example 0.5² × 1.2 = 0.3.
		// It scales both strength and layerGain, so the landing layer feels it twice.
		float proximityGain = Mth.clamp(
			exteriorProximity * exteriorProximity * exteriorEnvironmentGain,
			0f, 1.35f
		);
		TardisFlightShake.Angles angles = sampleSession(
			exterior, tickClock, (float) event.getPartialTick(),
			amplitude * proximityGain, exterior.lastRoughness, 1f, proximityGain
		);
		if (angles.isZero()) {
			return false;
		}

		// Each axis offset is clamped on its own before being added: roll ±7.5, pitch ±6.5, yaw ±3
		// degrees.
		event.setRoll(clampDelta(event.getRoll(), angles.roll(), 7.5f));
		event.setPitch(clampDelta(event.getPitch(), angles.pitch(), 6.5f));
		event.setYaw(clampDelta(event.getYaw(), angles.yaw(), 3.0f));
		return true;
	}

	/* ------------------------------------------------------------------ */
	/* Combined sampling                                                   */
	/* ------------------------------------------------------------------ */

	private static TardisFlightShake.Angles sampleSession(
		MaterialisationSession s,
		float tickClock,
		float partialTick,
		double strength,
		float roughness,
		float throttleFeel,
		float layerGain
	) {
		TardisFlightShake.Angles thud = TardisPhaseThudAngles.sample(
			tickClock, partialTick, strength, s.thuds, roughness, throttleFeel
		);

		double roll = thud.roll();
		double pitch = thud.pitch();
		double yaw = thud.yaw();

		// Fades the landing layer over the tail. With 10 of 20 tail ticks left, tailP is 0.5,
		// easeOutCubic gives 0.875, and ingress is scaled to 0.125 of its value.
		float ingress = s.landingIngress;
		if (s.landingTailTicks > 0 && s.landingTailTotal > 0) {
			float tailP = 1f - (float) s.landingTailTicks / s.landingTailTotal;
			ingress *= 1f - easeOutCubic(Mth.clamp(tailP, 0f, 1f));
		}
		// The pulse layer applies only to landing sessions, and only once ingress exceeds 0.02.
		if (ingress > 0.02f && !s.takeoff) {
			double t = tickClock + partialTick;
			double layer = ingress * s.smoothedBeat * layerGain * strength * 0.55 * roughness;
			// The pump frequency rises from 0.11 at ingress 0 to 0.18 at ingress 1.
			double pumpFreq = 0.11 + ingress * 0.07;
			pitch += Math.sin(t * pumpFreq) * 0.38 * layer;
			roll += Math.sin(t * pumpFreq * 1.31 + 0.6) * 0.22 * layer;
			// Slower harmonics with fixed phase offsets that do not depend on ingress.
			double ht = t * 0.15;
			roll += Math.sin(ht * 2.0) * 0.14 * layer;
			pitch += Math.sin(ht * 2.4 + 1.7) * 0.09 * layer;
			yaw += Math.sin(ht * 1.6 + 3.1) * 0.06 * layer;
		}

		// All-zero results return the shared ZERO, which applyExterior detects through isZero.
		if (roll == 0.0 && pitch == 0.0 && yaw == 0.0) {
			return TardisFlightShake.Angles.ZERO;
		}
		return new TardisFlightShake.Angles((float) pitch, (float) yaw, (float) roll);
	}

	/* ------------------------------------------------------------------ */
	/* State machines                                                      */
	/* ------------------------------------------------------------------ */

	private static void tickInterior() {
		// State 1 drives a takeoff session, state 3 a landing session, and any other state ends
		// the leg.
		int state = TardisClientFlight.flightState();
		float throttle = TardisClientFlight.throttleFeelNorm();

		if (state == 1) {
			// Resets only on entering a leg or switching from landing, so thuds accumulated within
			// the leg persist.
			if (!interiorLegActive || !interior.takeoff) {
				ResourceLocation root = TardisClientFlight.flightSoundRoot();
				interior.reset(true, MaterialisationProfile.forSlot(root, false), 0f, 0f);
				interiorLegActive = true;
			}
			float progress = MaterialisationClock.interiorTakeoff();
			interior.motionScale = 1f;
			interior.tickProgress(progress, throttle, 1f, 0f);
		} else if (state == 3) {
			if (!interiorLegActive || interior.takeoff) {
				ResourceLocation root = TardisClientFlight.landSoundRoot();
				// The landing session joins at the current landing clock value rather than at
				// zero.
				float join = MaterialisationClock.interiorLanding();
				float step = MaterialisationClock.progressStep(root, "land");
				interior.reset(false, MaterialisationProfile.forSlot(root, true), join, step);
				interiorLegActive = true;
			}
			float progress = MaterialisationClock.interiorLanding();
			interior.motionScale = 1f;
			interior.tickProgress(
				progress, throttle, 1f,
				TardisClientFlight.landingRoughness()
			);
		} else {
			// A tail starts only when an active leg drops to state 0; other states end the leg
			// without one.
			if (interiorLegActive && state == 0) {
				interior.startLandingTail();
			}
			interiorLegActive = false;
		}
	}

	private static void tickExterior() {
		// Inside the interior, a running exterior leg gets a tail whatever its phase, unlike
		// endExteriorLeg, which requires phase 2.
		if (TardisClientScan.isPlayerInTardisInterior()) {
			trackedExteriorId = null;
			trackedExteriorPhase = 0;
			if (exteriorLegActive) {
				exterior.startLandingTail();
			}
			exteriorLegActive = false;
			return;
		}

		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || mc.level == null) {
			clearExteriorTracking();
			return;
		}

		UUID nearestId = null;
		TardisClientScan.PhasingSource nearest = null;
		double nearestDist = Double.MAX_VALUE;
		Vec3 ear = player.position();
		// Linear scan on squared distance; on ties the first entry wins. The square root is taken
		// only for the winner.
		for (var entry : TardisClientScan.phasingSources().entrySet()) {
			TardisClientScan.PhasingSource src = entry.getValue();
			double dist = ear.distanceToSqr(src.anchor());
			if (dist < nearestDist) {
				nearestDist = dist;
				nearestId = entry.getKey();
				nearest = src;
			}
		}

		if (nearest == null || nearestId == null) {
			endExteriorLeg();
			return;
		}

		double dist = Math.sqrt(nearestDist);
		if (dist > EXTERIOR_OUTER) {
			endExteriorLeg();
			return;
		}

		exteriorProximity = proximityGain(dist);
		TardisGroundTremorEnvironment.Sample env = TardisGroundTremorEnvironment.sample(
			player, mc.level, nearest.anchor()
		);
		exteriorEnvironmentGain = env.gain();

		int phase = nearest.phase();
		// Compared against the previous tracked values before they are overwritten below.
		if (!nearestId.equals(trackedExteriorId) || phase != trackedExteriorPhase) {
			onExteriorShellChanged(nearestId, nearest, phase);
		}
		// Saved so the non-takeoff, non-landing branch can restore it for endExteriorLeg.
		int previousPhase = trackedExteriorPhase;
		trackedExteriorId = nearestId;
		trackedExteriorPhase = phase;

		float throttle = TardisClientFlight.throttleFeelNorm();
		float thudScale = thudScale(exteriorProximity, exteriorEnvironmentGain, phase);

		// Phase 1 = takeoff, phase 2 = landing
		if (phase == 1) {
			exteriorLegActive = true;
			float progress = MaterialisationClock.exteriorTakeoff(nearestId, nearest);
			exterior.tickProgress(progress, throttle, thudScale, 0f);
		} else if (phase == 2) {
			exteriorLegActive = true;
			float progress = MaterialisationClock.exteriorLanding(nearestId, nearest);
			exterior.tickProgress(progress, throttle, thudScale, 0f);
		} else {
			// endExteriorLeg decides on the tail from the phase the ending leg had.
			trackedExteriorPhase = previousPhase;
			endExteriorLeg();
		}
	}

	/**
	 * Phases other than 1 and 2 leave the session untouched.
	 */
	private static void onExteriorShellChanged(UUID tardisId, TardisClientScan.PhasingSource shell, int phase) {
		if (phase == 1) {
			ResourceLocation root = shell.soundRoot();
			exterior.reset(true, MaterialisationProfile.forSlot(root, false), 0f, 0f);
		} else if (phase == 2) {
			ResourceLocation root = shell.landSoundRoot();
			float join = MaterialisationClock.exteriorLanding(tardisId, shell);
			float step = MaterialisationClock.progressStep(root, "land");
			exterior.reset(false, MaterialisationProfile.forSlot(root, true), join, step);
		}
	}

	private static void endExteriorLeg() {
		// Only a landing leg gets a tail.
		if (exteriorLegActive && trackedExteriorPhase == 2) {
			exterior.startLandingTail();
		}
		exteriorLegActive = false;
		clearExteriorTracking();
	}

	private static void clearExteriorTracking() {
		trackedExteriorId = null;
		trackedExteriorPhase = 0;
	}

	/* ------------------------------------------------------------------ */
	/* Distance / environment                                              */
	/* ------------------------------------------------------------------ */

	private static float thudScale(float proximity, float environmentGain, int phase) {
		// Takeoff is weighted 0.78. For example, proximity 0.8 with env 1 gives 0.64 when landing
		// and about 0.50 at takeoff.
		float landingWeight = phase == 2 ? 1f : 0.78f;
		float env = Mth.clamp(environmentGain, 0.15f, 2.0f);
		return Mth.clamp(proximity * proximity * env * landingWeight, 0f, 1f);
	}

	private static float proximityGain(double dist) {
		// At 15 blocks, t = 1 − 13/26 = 0.5, giving a gain of 0.125.
		if (dist <= EXTERIOR_INNER) return 1f;
		if (dist >= EXTERIOR_OUTER) return 0f;
		double t = 1.0 - ((dist - EXTERIOR_INNER) / (EXTERIOR_OUTER - EXTERIOR_INNER));
		return (float) (t * t * t);
	}

	private static float easeOutCubic(float t) {
		float inv = 1f - Mth.clamp(t, 0f, 1f);
		return 1f - inv * inv * inv;
	}

	/**
	 * Adds delta to current after clamping it to ±maxAbs, bounding the per-frame offset rather
	 * than the final angle.
	 */
	private static float clampDelta(float current, float delta, float maxAbs) {
		return current + Mth.clamp(delta, -maxAbs, maxAbs);
	}
}
