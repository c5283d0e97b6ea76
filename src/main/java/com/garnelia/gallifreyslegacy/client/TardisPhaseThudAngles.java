/*
 * Drives short camera kicks for phase takeoff and landing from four decaying envelopes held in a
 * caller-owned State: a sharp thud and a slower ring for each event. fireTakeoff and fireLanding
 * set the envelopes and flip the roll sign, tickDecay shrinks them once per tick, and sample
 * combines them with time into additive pitch and roll. Once every envelope has reached zero,
 * sample returns zero angles and yaw always stays zero.
 */
package com.garnelia.gallifreyslegacy.client;

import net.minecraft.util.Mth;

/**
 * Short camera-angle kickers for phase takeoff and landing (additive roll/pitch).
 */
public final class TardisPhaseThudAngles {

    private TardisPhaseThudAngles() {}

    /**
     * Mutable per-caller shake state; nothing here is shared between instances.
     */
    public static final class State {
        public float takeoffThud;
        public float takeoffRing;
        public float landingThud;
        public float landingRing;
        /**
         * Flipped on every accepted fire so successive kicks lean opposite ways; clear resets it
         * to +1.
         */
        public float rollSign = 1f;

        public void clear() {
            takeoffThud = 0f;
            takeoffRing = 0f;
            landingThud = 0f;
            landingRing = 0f;
            rollSign = 1f;
        }

        public boolean isIdle() {
            return takeoffThud <= 0f
                    && takeoffRing <= 0f
                    && landingThud <= 0f
                    && landingRing <= 0f;
        }
    }

    /**
     * Thuds decay faster (0.68 and 0.66) than rings (0.82 and 0.80). Values under the small
     * cutoffs are snapped to zero so that isIdle can become true; a thud of 1.0 reaches zero after
     * about 14 ticks.
     */
    public static void tickDecay(State state) {
        if (state.takeoffThud > 0f) {
            state.takeoffThud *= 0.68f;
            if (state.takeoffThud < 0.006f) {
                state.takeoffThud = 0f;
            }
        }
        if (state.takeoffRing > 0f) {
            state.takeoffRing *= 0.82f;
            if (state.takeoffRing < 0.005f) {
                state.takeoffRing = 0f;
            }
        }
        if (state.landingThud > 0f) {
            state.landingThud *= 0.66f;
            if (state.landingThud < 0.006f) {
                state.landingThud = 0f;
            }
        }
        if (state.landingRing > 0f) {
            state.landingRing *= 0.80f;
            if (state.landingRing < 0.005f) {
                state.landingRing = 0f;
            }
        }
    }

    public static void fireTakeoff(State state, float peakAmp, float throttleFeel, float scale) {
        // The scale is held to 0..1.35, and a zero or negative scale leaves the whole state
        // untouched, including rollSign.
        scale = Mth.clamp(scale, 0f, 1.35f);
        if (scale <= 0f) {
            return;
        }
        // The raw strength is clamped to 0.42..1 before scaling. For example, peakAmp 0.5 and
        // throttleFeel 0.5 give 0.38 + 0.27 + 0.06 = 0.71, and a ring of 0.2556 at scale 1.
        state.takeoffThud = Mth.clamp(0.38f + peakAmp * 0.54f + throttleFeel * 0.12f, 0.42f, 1f) * scale;
        state.takeoffRing = state.takeoffThud * 0.36f;
        state.rollSign = state.rollSign > 0f ? -1f : 1f;
    }

    public static void fireLanding(
            State state, float peakAmp, float roughness, float throttleFeel, float scale) {
        scale = Mth.clamp(scale, 0f, 1.35f);
        if (scale <= 0f) {
            return;
        }
        // Landing adds roughness to the formula and uses a higher floor of 0.48, so landings kick
        // at least as hard as takeoffs.
        state.landingThud =
                Mth.clamp(0.44f + peakAmp * 0.50f + roughness * 0.22f + throttleFeel * 0.10f, 0.48f, 1f)
                        * scale;
        state.landingRing = state.landingThud * 0.40f;
        state.rollSign = state.rollSign > 0f ? -1f : 1f;
    }

    public static TardisFlightShake.Angles sample(
            double tickClock, float partialTick, double feel, State state, float roughness, float throttle) {
        // A zero or negative feel disables output even while the envelopes are still active.
        if (state.isIdle() || feel <= 0) {
            return TardisFlightShake.Angles.ZERO;
        }
        double t = tickClock + partialTick;
        double roll = 0;
        double pitch = 0;
        double yaw = 0;

        if (state.takeoffThud > 0f) {
            double th = state.takeoffThud;
            // Takeoff tilts pitch negative and landing tilts it positive. Throttle scales the
            // steady lean, and fast chatter is added only while a thud is still above 0.42
            // (takeoff) or 0.45 (landing).
            pitch -= 4.6 * th * throttle;
            roll += state.rollSign * 2.2 * th * throttle;
            if (th > 0.42) {
                pitch += Math.sin(t * 23.0) * 0.48 * th * th;
                roll += Math.sin(t * 18.0 + 0.9) * 0.32 * th * state.rollSign;
            }
        }
        if (state.takeoffRing > 0f) {
            double ring = state.takeoffRing;
            // The ring sways slowly, at 5 radians per tick compared with 18 to 24 for the chatter.
            // The landing ring is also scaled by roughness, so a smooth landing barely rings.
            double rt = t * 5.0;
            pitch += Math.sin(rt) * 1.3 * ring;
            roll += Math.cos(rt * 1.05) * 0.9 * ring * state.rollSign;
        }
        if (state.landingThud > 0f) {
            double th = state.landingThud;
            pitch += 5.8 * th * roughness * throttle;
            roll += state.rollSign * 2.6 * th * roughness * throttle;
            if (th > 0.45) {
                pitch += Math.sin(t * 24.0) * 0.55 * th * th;
                roll += Math.sin(t * 19.0 + 1.1) * 0.35 * th * state.rollSign;
            }
        }
        if (state.landingRing > 0f) {
            double ring = state.landingRing * roughness;
            double rt = t * 5.2;
            pitch += Math.sin(rt) * 1.6 * ring;
            roll += Math.cos(rt * 1.08) * 1.1 * ring * state.rollSign;
        }

        roll *= feel;
        pitch *= feel;
        yaw *= feel;
        // The Angles constructor takes pitch, yaw and roll in that order.
        return new TardisFlightShake.Angles((float) pitch, (float) yaw, (float) roll);
    }
}
