/*
 * Holds the motion state for one takeoff or landing leg. reset starts a leg with its profile,
 * tickProgress advances it against the envelope and fires thuds through TardisPhaseThudSync into
 * the thud angle state, and tickDecay eases thuds and the landing tail back to rest.
 * startLandingTail begins a fade when a landing ends, and isMotionActive reports whether anything
 * still moves. Fields are package-private.
 */
package com.garnelia.gallifreyslegacy.client.shake;

import com.garnelia.gallifreyslegacy.client.TardisPhaseThudAngles;
import com.garnelia.gallifreyslegacy.client.sound.TardisPhaseThudSync;
import com.garnelia.gallifreyslegacy.client.sound.TardisSoundEnvelope;

import net.minecraft.util.Mth;

/**
 * Leg-local recording-locked motion state — thud latch, chatter ingress, and landing tail.
 * Profiles never bleed across leg boundaries.
 */
final class MaterialisationSession {

	/**
	 * Starts with a takeoff profile for a null sound root until reset supplies the leg's real one.
	 */
	MaterialisationProfile profile = MaterialisationProfile.forSlot(null, false);
	boolean takeoff = true;
	float prevProgress;
	int thudsFired;
	boolean primaryThudFired;
	final TardisPhaseThudAngles.State thuds = new TardisPhaseThudAngles.State();
	float landingIngress;
	float smoothedBeat;
	float lastRoughness = 1f;
	int landingTailTicks;
	int landingTailTotal;
	/** Procedural motion multiplier. */
	float motionScale = 1f;

	/**
	 * joinProgress is where a viewer enters a leg that is already running, and stepBack is how far
	 * before that point prevProgress is placed, so the first tick covers a short span of progress
	 * rather than none.
	 */
	void reset(boolean takeoffLeg, MaterialisationProfile newProfile, float joinProgress, float stepBack) {
		takeoff = takeoffLeg;
		profile = newProfile;
		thudsFired = 0;
		primaryThudFired = false;
		landingIngress = 0f;
		smoothedBeat = 0f;
		// A landing joined at 0.5 with stepBack 0.02 sets prevProgress to 0.48; takeoff legs
		// always start from 0.
		prevProgress = takeoffLeg ? 0f : (joinProgress > 0f ? Math.max(0f, joinProgress - stepBack) : 0f);
		// Joining a landing mid-way: skip thuds already past.
		if (!takeoffLeg && joinProgress > 0f && newProfile.isValid()) {
			thudsFired = TardisPhaseThudSync.countSkippedThuds(newProfile.envelope(), joinProgress, false);
			// The primary thud counts as already fired only when the join is at least 0.055 past
			// it, e.g. 0.775 or later for a primary at 0.72.
			if (joinProgress >= newProfile.primaryThudProgress() + 0.055f) {
				primaryThudFired = true;
			}
		}
	}

	/**
	 * On each tick the thud angles decay. During a landing tail, ingress shrinks by 12% and the
	 * beat by 10% per tick, and both snap to zero on the tail's last tick.
	 */
	void tickDecay() {
		TardisPhaseThudAngles.tickDecay(thuds);
		if (landingTailTicks > 0) {
			landingTailTicks--;
			landingIngress *= 0.88f;
			smoothedBeat *= 0.90f;
			if (landingTailTicks == 0) {
				smoothedBeat = 0f;
				landingIngress = 0f;
			}
		}
	}

	/**
	 * prevProgress is saved last so that the next call's sync sees the interval just covered.
	 */
	void tickProgress(float progress, float feel, float thudScale, float landingRoughnessOverride) {
		TardisSoundEnvelope.Envelope env = profile.envelope();
		float amp = profile.amplitudeAt(progress);
		if (takeoff) {
			syncThuds(env, progress, feel, true, thudScale, landingRoughnessOverride);
			// On takeoff, leftover landing ingress is only faded out, never recomputed.
			landingIngress *= 0.9f;
			smoothedBeat = Mth.lerp(0.12f, smoothedBeat, amp);
		} else {
			syncThuds(env, progress, feel, false, thudScale, landingRoughnessOverride);
			smoothedBeat = Mth.lerp(0.12f, smoothedBeat, amp);
			landingIngress = profile.landingIngress(progress, primaryThudFired);
			// A positive override replaces the envelope-derived roughness; zero or less falls back
			// to landingRoughness.
			lastRoughness = landingRoughnessOverride > 0f ? landingRoughnessOverride
					: landingRoughness(env, progress);
		}
		prevProgress = progress;
	}

	private void syncThuds(
			TardisSoundEnvelope.Envelope env,
			float progress,
			float feel,
			boolean takeoffLeg,
			float thudScale,
			float landingRoughnessOverride
	) {
		// On landing this uses the first thud's amplitude as the peak, while landingRoughness uses
		// the loudest. A fired thud overwrites lastRoughness with its own value.
		float roughness = takeoffLeg
				? profile.takeoffRoughness(progress)
				: (landingRoughnessOverride > 0f ? landingRoughnessOverride
						: profile.landingRoughness(progress, env.isValid() && env.thudAmp().length > 0 ? env.thudAmp()[0] : 0.75f));
		// sync returns the updated count of fired thuds. Its callback latches primaryThudFired on
		// any landing thud it fires.
		thudsFired = TardisPhaseThudSync.sync(env, progress, prevProgress, thudsFired, feel, roughness, takeoffLeg,
				(peak, thFeel, rough, isTakeoff) -> {
					if (!isTakeoff) {
						primaryThudFired = true;
					}
					lastRoughness = rough;
					fireThud(isTakeoff, peak, thFeel, rough, thudScale);
				});
	}

	private float landingRoughness(TardisSoundEnvelope.Envelope env, float progress) {
		float peak = 0.75f;
		if (env.isValid()) {
			for (float a : env.thudAmp()) {
				if (a > peak) {
					peak = a;
				}
			}
		}
		return profile.landingRoughness(progress, peak);
	}

	private void fireThud(boolean takeoffLeg, float peakAmp, float feel, float roughness, float scale) {
		// scale is clamped to 0..1.35. Zero or less suppresses the kick entirely, while thudsFired
		// still advances.
		float s = Mth.clamp(scale, 0f, 1.35f);
		if (s <= 0f) {
			return;
		}
		if (takeoffLeg) {
			TardisPhaseThudAngles.fireTakeoff(thuds, peakAmp, feel, s);
		} else {
			TardisPhaseThudAngles.fireLanding(thuds, peakAmp, roughness, feel, s);
		}
	}

	void startLandingTail() {
		if (landingTailTicks > 0) {
			return;
		}
		// No tail starts when motion is already near rest, so a quiet landing ends without a fade;
		// a tail already running is not restarted.
		if (thuds.isIdle() && smoothedBeat < 0.04f && landingIngress < 0.02f) {
			return;
		}
		landingTailTotal = profile.tailFadeTicks();
		landingTailTicks = landingTailTotal;
	}

	/**
	 * smoothedBeat is not checked here, so a beat alone does not keep motion active.
	 */
	boolean isMotionActive() {
		return !thuds.isIdle() || landingIngress > 0.02f || landingTailTicks > 0;
	}

	boolean hasLandingThud() {
		return thuds.landingThud > 0.0f || thuds.landingRing > 0.0f;
	}
}
