package com.garnelia.gallifreyslegacy.client.shake;

import com.garnelia.gallifreyslegacy.client.sound.TardisPhaseThudSync;
import com.garnelia.gallifreyslegacy.client.sound.TardisSoundEnvelope;

import net.minecraft.resources.ResourceLocation;

/**
 * Pack envelope + slot-specific curve parameters for one takeoff or landing leg.
 * Profiles are built per leg so landing never inherits takeoff primary-thud or tail tuning.
 */
public record MaterialisationProfile(
		TardisSoundEnvelope.Envelope envelope,
		boolean landing,
		/** Primary recorded thud / first ingress cluster on the landing timeline. */
		float primaryThudProgress,
		/** Post-phase settle length in ticks. */
		int tailFadeTicks
) {

	/** Peak of the first thud micro-cluster on landing. */
	public static final float LANDING_IMPACT_CLUSTER = 0.72f;

	/**
	 * A null root is passed for the session's initial placeholder profile.
	 */
	public static MaterialisationProfile forSlot(ResourceLocation soundRoot, boolean landing) {
		String slot = landing ? "land" : "takeoff";
		TardisSoundEnvelope.Envelope env = TardisSoundEnvelope.forExteriorSlot(soundRoot, slot);
		// Landing asks the thud sync for its primary thud. Takeoff uses the first recorded thud,
		// or 0.04 without one.
		float primary = landing
				? TardisPhaseThudSync.primaryLandingThudProgress(env)
				: env.isValid() && env.thudProgress().length > 0
						? env.thudProgress()[0]
						: 0.04f;
		// Without a valid envelope the settle tail is 18 ticks.
		int tail = env.isValid() ? env.analysedTailFadeTicks() : 18;
		return new MaterialisationProfile(env, landing, primary, tail);
	}

	public boolean isValid() {
		return envelope.isValid();
	}

	public float amplitudeAt(float progress) {
		return envelope.isValid() ? envelope.amplitudeAt(progress) : 0f;
	}

	/** Landing chatter ingress — held at zero until the primary thud has fired or been reached. */
	public float landingIngress(float progress, boolean primaryThudFired) {
		if (!landing) {
			return 0f;
		}
		// The 0.0005 slack lets progress a hair short of the thud release ingress, e.g. 0.7196
		// against 0.72.
		if (!primaryThudFired && progress + 0.0005f < primaryThudProgress) {
			return 0f;
		}
		return TardisPhaseThudSync.landingIngress(envelope, progress);
	}

	public float takeoffRoughness(float progress) {
		float amp = amplitudeAt(progress);
		// Zero amplitude (including an invalid envelope) falls back to 0.75 for roughness.
		return TardisPhaseThudSync.takeoffRoughness(envelope, progress, amp > 0f ? amp : 0.75f);
	}

	public float landingRoughness(float progress, float peakAmp) {
		return TardisPhaseThudSync.landingRoughness(envelope, progress, peakAmp);
	}
}
