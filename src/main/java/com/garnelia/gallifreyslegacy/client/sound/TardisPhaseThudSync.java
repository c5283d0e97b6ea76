/*
 * Tracks how many thud markers have fired as a sound envelope's progress moves between frames, and
 * passes each fired thud to a caller-supplied sink with a peak amplitude and a roughness. sync
 * takes the previous fired count and returns the new one, so the caller keeps that count between
 * calls. countSkippedThuds gives a starting count when playback joins partway through. When the
 * envelope is invalid, one fixed marker stands in for its thud list: 0.04 for takeoff and 0.88 for
 * landing. The other methods derive landing ingress and roughness curves from envelope amplitude
 * and energy.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import com.garnelia.gallifreyslegacy.client.sound.TardisSoundEnvelope.Envelope;

import net.minecraft.util.Mth;

/**
 * Fires thuds when the envelope {@code progress} crosses the envelope's thud markers, falling back
 * to fixed markers when the envelope is invalid.
 */
public final class TardisPhaseThudSync {

    private TardisPhaseThudSync() {}

    @FunctionalInterface
    public interface ThudSink {
        void fire(float peak, float feel, float roughness, boolean takeoff);
    }

    /**
     * Progress past a marker beyond which the marker counts as missed rather than fired late; for
     * example, a marker at 0.50 is skipped once progress reaches 0.555.
     */
    public static final float THUD_CATCHUP_SLACK = 0.055f;

    /**
     * Returns the updated count of handled thuds, which the caller must pass back as thudsFired on
     * the next call; at most one thud fires per call.
     */
    public static int sync(Envelope env, float progress, float prevProgress, int thudsFired,
                           float feel, float roughness, boolean takeoff, ThudSink sink) {
        if (!env.isValid()) {
            // Without an envelope there is only one marker, so any earlier fire or skip finishes
            // it.
            if (thudsFired > 0) {
                return thudsFired;
            }
            float thudP = takeoff ? 0.04f : 0.88f;
            if (crossed(thudP, progress, prevProgress)) {
                float peak = takeoff ? 0.65f : 0.75f;
                sink.fire(peak, feel, roughnessForPeak(env, peak, roughness), takeoff);
                return 1;
            }
            return thudsFired;
        }

        float[] peaks = env.thudProgress();
        float[] amps = env.thudAmp();
        if (peaks.length == 0) {
            return thudsFired;
        }

        for (int i = thudsFired; i < peaks.length; i++) {
            float thudP = peaks[i];
            // Takeoff checks every marker but landing checks only the last, so earlier landing
            // markers drop through to the skip check below.
            if (takeoff || peaks.length <= 1 || i >= peaks.length - 1) {
                // This marker is still ahead, allowing a small tolerance, so no later marker can
                // have been reached either.
                if (progress + 0.001f < thudP) {
                    return thudsFired;
                }
                if (crossed(thudP, progress, prevProgress)) {
                    fireAt(i, amps, env, thudP, feel, roughness, takeoff, sink);
                    return i + 1;
                }
                // Takeoff only: a marker jumped over by less than the slack still fires late, for
                // example a marker at 0.30 when progress is 0.33.
                if (takeoff && progress >= thudP && progress - thudP <= THUD_CATCHUP_SLACK) {
                    fireAt(i, amps, env, thudP, feel, roughness, takeoff, sink);
                    return i + 1;
                }
                // A marker missed by at least the slack is counted without firing, and the loop
                // moves on to the next one.
                if (progress >= thudP + THUD_CATCHUP_SLACK) {
                    thudsFired = i + 1;
                }
                continue;
            }
            // Earlier landing thuds are only skipped past, never fired.
            if (progress >= thudP + THUD_CATCHUP_SLACK) {
                thudsFired = i + 1;
            }
        }
        return thudsFired;
    }

    /**
     * Counts the leading markers already passed by the slack and stops at the first one not
     * passed, giving a starting thudsFired for playback that begins midway.
     */
    public static int countSkippedThuds(Envelope env, float progress, boolean takeoff) {
        if (!env.isValid()) {
            float thudP = takeoff ? 0.04f : 0.88f;
            return progress >= thudP + THUD_CATCHUP_SLACK ? 1 : 0;
        }
        int skipped = 0;
        float[] peaks = env.thudProgress();
        for (int i = 0; i < peaks.length; i++) {
            if (progress >= peaks[i] + THUD_CATCHUP_SLACK) {
                skipped++;
            } else {
                break;
            }
        }
        return skipped;
    }

    /**
     * Returns 0 before the first landing marker, then a smoothstep-shaped weight from 0 to 1. It
     * comes from envelope amplitude (0.18 maps to 0, 0.70 to 1) or, without an envelope, from
     * progress across 0.88 to 1.0.
     */
    public static float landingIngress(Envelope env, float progress) {
        float thudP = primaryLandingThudProgress(env);
        if (progress + 0.0005f < thudP) {
            return 0.0f;
        }
        if (env.isValid()) {
            float amp = env.amplitudeAt(progress);
            return smoothstep(Mth.clamp((amp - 0.18f) / 0.52f, 0.0f, 1.0f));
        }
        if (progress < 0.88f) {
            return 0.0f;
        }
        return smoothstep((progress - 0.88f) / 0.12f);
    }

    public static float primaryLandingThudProgress(Envelope env) {
        if (env.isValid()) {
            float[] thuds = env.thudProgress();
            if (thuds.length > 0) {
                return thuds[0];
            }
        }
        return 0.88f;
    }

    public static float landingRoughness(Envelope env, float progress, float peakAmp) {
        float amp = env.isValid() ? env.amplitudeAt(progress) : peakAmp;
        float energy = env.isValid() ? env.energyAt(progress) : progress;
        // For example, peak 0.5, amp 0.5 and energy 0.5 give 0.50 + 0.21 + 0.14 + 0.06 = 0.91.
        return Mth.clamp(0.50f + peakAmp * 0.42f + amp * 0.28f + energy * 0.12f, 0.50f, 1.28f);
    }

    public static float takeoffRoughness(Envelope env, float progress, float peakAmp) {
        float amp = env.isValid() ? env.amplitudeAt(progress) : peakAmp;
        return Mth.clamp(0.72f + peakAmp * 0.22f + amp * 0.18f, 0.72f, 1.08f);
    }

    private static void fireAt(int index, float[] amps, Envelope env, float thudP, float feel, float baseRoughness,
                               boolean takeoff, ThudSink sink) {
        // Uses the stored amplitude for this marker when amps is long enough, and otherwise
        // samples the envelope at the marker.
        float peak = index < amps.length ? amps[index] : env.amplitudeAt(thudP);
        float rough = takeoff
                ? takeoffRoughness(env, thudP, peak)
                : landingRoughness(env, thudP, peak);
        // The caller's roughness, scaled by 0.85, sets a lower bound on the roughness passed to
        // the sink.
        sink.fire(peak, feel, Math.max(rough, baseRoughness * 0.85f), takeoff);
    }

    private static float roughnessForPeak(Envelope env, float peak, float base) {
        if (!env.isValid()) {
            return base;
        }
        return landingRoughness(env, peak, peak);
    }

    private static boolean crossed(float marker, float progress, float prevProgress) {
        // True only on the call where progress first reaches the marker; the strict check on
        // prevProgress keeps a marker from firing twice.
        return progress >= marker && prevProgress < marker;
    }

    private static float smoothstep(float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        // Hermite smoothstep 3c² − 2c³: 0.5 maps to 0.5 and 0.25 maps to 0.15625.
        return c * c * (3.0f - 2.0f * c);
    }
}
