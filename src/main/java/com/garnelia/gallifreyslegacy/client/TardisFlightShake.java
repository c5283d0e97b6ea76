/*
 * Turns client flight state into per-frame camera pitch, yaw and roll offsets. clientTick runs
 * once per client tick: it advances shakeClock (ticks since takeoff began), eases smoothedMotion
 * toward a target chosen by phase (dematerialisation, cruise, landing or post-landing thud) and
 * updates the random burst state. sample runs per frame and reads that shared static state plus
 * renderClock, which advanceRenderClock sets beforehand. It sums several sine and noise layers
 * scaled by motion, vortex ingress and throttle. clearClientState resets every field so the next
 * flight starts from rest.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.client.shake.MaterialisationShakeEngine;
import com.garnelia.gallifreyslegacy.client.sound.TardisFlightSync;
import com.garnelia.gallifreyslegacy.content.TardisFlightSounds;
import com.garnelia.gallifreyslegacy.flight.FlightControlMode;
import com.garnelia.gallifreyslegacy.flight.SpaceTimeThrottle;

import net.minecraft.util.Mth;

/**
 * Flight-phase shake rhythms: dematerialisation (takeoff), full carrier-wave cruise,
 * and materialisation (landing). All envelopes are tick-aware and smoothed for 1st-person feel.
 */
public final class TardisFlightShake {

    /**
     * Camera offsets returned by sample; ZERO is returned whenever no shake layer applies.
     */
    public record Angles(float pitch, float yaw, float roll) {
        public static final Angles ZERO = new Angles(0f, 0f, 0f);

        /**
         * Uses exact float comparison, so it is true only for offsets that are exactly zero, such
         * as ZERO, and not for tiny residual values.
         */
        public boolean isZero() {
            return pitch == 0.0F && yaw == 0.0F && roll == 0.0F;
        }
    }

    /**
     * Counts ticks since takeoff began. It is reset to 0 while idle and on entering takeoff, and
     * is compared with takeoffDurationTicks to tell takeoff from cruise.
     */
    private static int shakeClock;

    /**
     * Eased copy of rawMotionIntensity, advanced in clientTick and read by sample as the master
     * scale of every layer.
     */
    private static float smoothedMotion;
    /**
     * Current burst strength; it decays by 0.86 per tick while burstTicks counts down.
     */
    private static float burstAmp;
    private static int burstTicks;
    /**
     * Ticks before another burst may start. It is set to 88–157 on each trigger, so it also spans
     * the burst itself.
     */
    private static int burstCooldown;
    /**
     * Sign (+1 or -1) applied to the burst's roll and yaw; burstPitchDir does the same for pitch.
     */
    private static float burstRollDir = 1f;
    private static float burstPitchDir = 1f;

    /**
     * Absolute time base for sample's oscillators, set by advanceRenderClock; partialTick is added
     * on top.
     */
    private static float renderClock;

    private TardisFlightShake() {
    }

    /**
     * Restores every static field to its initial value, including both burst directions back to
     * +1.
     */
    public static void clearClientState() {
        shakeClock = 0;
        smoothedMotion = 0f;
        burstAmp = 0f;
        burstTicks = 0;
        burstCooldown = 0;
        burstPitchDir = 1f;
        burstRollDir = 1f;
        renderClock = 0f;
    }

    public static void clientTick() {
        tickShakeClock();

        float target = rawMotionIntensity();
        // Landing uses a slower follow rate so the shake fades more gently: the gap to the target
        // shrinks by 4.2% per tick instead of 6.5%.
        float follow = TardisClientFlight.landingShakeActive() ? 0.042f : 0.065f;
        smoothedMotion = Mth.lerp(follow, smoothedMotion, target);
        // Snaps tiny residues to exactly zero so sample's motion <= 0 early exit can fire, instead
        // of the lerp only approaching zero.
        if (smoothedMotion < 0.0004f) {
            smoothedMotion = 0f;
        }

        tickBursts();
    }

    private static void tickShakeClock() {
        int state = TardisClientFlight.flightState();
        // When idle with no landing shake, the clock stays at 0, so the next takeoff counts from
        // the beginning.
        if (state == 0 && !TardisClientFlight.landingShakeActive()) {
            shakeClock = 0;
            return;
        }
        // Entering takeoff restarts the clock even mid-count, which also restarts the
        // dematerialisation progress.
        if (TardisClientFlight.justEnteredTakeoff()) {
            shakeClock = 0;
        } else if (state != 0 || TardisClientFlight.landingShakeActive()) {
            shakeClock++;
        }
    }

    /** Smoothed motion envelope. */
    public static float motionIntensity() {
        return smoothedMotion;
    }

    /** Vortex ingress; held at full while the interior thud plays after flight has ended. */
    public static float vortexIngress() {
        // Ingress multiplies the hum, bounce and burst layers in sample, so holding it at 1 keeps
        // them from being cut off as the engine envelope fades.
        if (!TardisClientFlight.flying() && MaterialisationShakeEngine.interiorThudActive()) {
            return 1f;
        }
        return TardisFlightSync.vortexIngress();
    }

    public static Angles sample(float partialTick, double feel) {
        boolean landingPhase = TardisClientFlight.landingShakeActive();
        boolean thudTail = MaterialisationShakeEngine.interiorThudActive();
        if (!TardisClientFlight.flying() && !landingPhase && !thudTail) {
            return Angles.ZERO;
        }

        float motion = smoothedMotion;
        float ingress = vortexIngress();
        // Outside landing the weight is 1, so layerScale is just the smoothed motion; during
        // landing it tapers with ingress or with the thud fade.
        float landingWeight = landingPhase ? landingLayerWeight() : 1f;
        // Every layer below is multiplied by layerScale, so zero motion gives no shake; the early
        // exit is skipped only while the thud tail runs.
        if (motion <= 0f && !thudTail) {
            return Angles.ZERO;
        }

        // Continuous time in ticks: the set render clock plus the frame fraction, so the
        // oscillators move smoothly between ticks.
        double t = renderClock + partialTick;
        double throttle = throttleAmplitude();
        double stabilised = TardisClientFlight.stabiliserDampening();
        double layerScale = motion * landingWeight;

        double roll = 0;
        double pitch = 0;
        double yaw = 0;

        // Ride-the-wave pump (cruise / takeoff / landing — check-your-seatbelt energy)
        double pumpFreq = 0.11 + ingress * 0.07 + TardisClientFlight.throttleFeelNorm() * 0.04;
        // The pump keeps 35% strength with no ingress and reaches full strength at ingress 1. For
        // example, ingress 0.5 gives 0.675 × layerScale.
        double pumpAmp = layerScale * (0.35 + ingress * 0.65);
        pitch += Math.sin(t * pumpFreq) * 0.38 * pumpAmp * throttle;
        // Roll runs 1.31× faster and phase-shifted, so pitch and roll do not move in lockstep.
        roll += Math.sin(t * pumpFreq * 1.31 + 0.6) * 0.22 * pumpAmp * throttle;

        // Warp equilibrium hum — subtle persistent bathtub
        double humAmp = layerScale * ingress * throttle;
        // Skips the noise calls when ingress, motion or throttle amplitude is zero.
        if (humAmp > 0) {
            double ht = t * (0.15 + TardisClientFlight.throttleFeelNorm() * 0.04);
            roll += noise(ht, 0) * 0.14 * humAmp;
            pitch += noise(ht, 1.7) * 0.09 * humAmp;
            yaw += noise(ht, 3.1) * 0.06 * humAmp;
        }

        // Cruise bounce — bumpy space corridor (vertical chop + lateral sway)
        double bounceAmp = layerScale * ingress * throttle * stabilised * TardisClientFlight.danceShakeMultiplier();
        if (bounceAmp > 0) {
            double bt = t * (0.072 + TardisClientFlight.throttleFeelNorm() * 0.048);
            // Two sines weighted 0.7 and 0.3 keep the wobble within ±1.
            double wobble = Math.sin(bt * 1.61) * 0.7 + Math.sin(bt * 2.33 + 1.3) * 0.3;
            roll += wobble * 1.22 * bounceAmp;
            pitch += Math.cos(bt * 1.17 + 0.5) * 0.74 * bounceAmp;
            yaw += Math.sin(bt * 0.81 + 1.2) * 0.42 * bounceAmp * (0.3 + TardisClientFlight.throttleFeelNorm() * 0.7);
        }

        // Full-amp strain — only after envelope has risen (no snap at entry)
        if (inCruise() && ingress >= 0.99f) {
            // strainWeight rises with throttle from 0.08 at NORMAL to 0.36 at WARP, and is scaled
            // by stabiliser dampening.
            double strain = strainWeight() * layerScale;
            if (strain > 0) {
                double st = t * (0.17 + TardisClientFlight.throttleFeelNorm() * 0.22);
                roll += noise(st * 2.8, 1.1) * 1.05 * strain;
                pitch += noise(st * 3.2, 2.4) * 0.82 * strain;
                yaw += noise(st * 2.2, 3.3) * 0.48 * strain;
            }
        }

        // Art-chaos burst (cruise only, never materialisation)
        if (burstAmp > 0) {
            // Burst frequency rises with burstAmp, so stronger bursts also shake faster. For
            // example, burstAmp 0.1 gives a rate of 2.52.
            double bt = t * (2.2 + burstAmp * 3.2);
            double burst = burstAmp * layerScale * ingress * throttle;
            // The direction signs picked when the burst triggered decide which way the burst
            // throws the camera.
            roll += (Math.sin(bt * 2.0) * 0.62 + Math.sin(bt * 4.4) * 0.38) * burst * 3.4 * burstRollDir;
            pitch += (Math.sin(bt * 1.7 + 0.8) * 0.55 + Math.sin(bt * 3.6) * 0.45) * burst * 3.8 * burstPitchDir;
            yaw += Math.sin(bt * 1.2) * burst * 1.3 * burstRollDir;
        }

        if (TardisClientFlight.vortexLimbo() && inCruise()) {
            // Strength is 0.22 of layerScale at zero vortexStress, plus 0.28 per unit of stress.
            double chaos = (0.22 + TardisClientFlight.vortexStress() * 0.28) * layerScale;
            double ct = t * 0.26;
            roll += noise(ct * 2.0, 6.2) * 2.0 * chaos;
            pitch += noise(ct * 2.4, 8.4) * 2.4 * chaos;
            yaw += noise(ct * 1.6, 4.1) * 1.0 * chaos;
        }

        // feel is a plain multiplier on all three axes: 0 disables the shake and 0.5 halves it.
        roll *= feel;
        pitch *= feel;
        yaw *= feel;
        // The constructor takes pitch, yaw, roll, not the roll-first order used while summing.
        return new Angles((float) pitch, (float) yaw, (float) roll);
    }

    /** Sets the render clock used by the shake. */
    public static void advanceRenderClock(float ticks) {
        // Assigns rather than adds, so callers pass the absolute tick time each frame.
        renderClock = ticks;
    }

    private static float rawMotionIntensity() {
        // Once landing shake is active outside state 3, the post-landing tail takes priority over
        // the flying checks below.
        if (TardisClientFlight.landingShakeActive() && TardisClientFlight.flightState() != 3) {
            return landingTailMotion(TardisClientFlight.landingShakeTailProgress());
        }
        if (!TardisClientFlight.flying()) {
            return 0f;
        }

        int state = TardisClientFlight.flightState();
        if (state == 3) {
            return landingMotion();
        }

        int takeoffTicks = takeoffDurationTicks();
        // Takeoff lasts while shakeClock is within the takeoff length or while state is 1. For
        // example, clock 40 of 100 ticks gives progress 0.4, and a zero length gives progress 1.
        if (shakeClock <= takeoffTicks || state == 1) {
            float p = takeoffTicks > 0 ? (float) shakeClock / (float) takeoffTicks : 1f;
            return dematerialisationMotion(p);
        }

        return cruiseMotion();
    }

    private static float dematerialisationMotion(float progress) {
        float p = Mth.clamp(progress, 0f, 1f);
        float envelope = TardisFlightSync.dematerialisationDrive(p);
        // Quantises to quarters and uses that step as the lerp factor from the raw envelope toward
        // 0.38. For example, envelope 0.6 gives step 0.5, blend 0.49, core ≈ 0.485 and base ≈
        // 0.547 before the ride multiplier.
        float stepped = (float) Math.floor(envelope * 4.0) / 4.0f;
        float blended = Mth.lerp(stepped, envelope, 0.38f);
        float core = smoothstep(blended);
        float tailBoost = 0f;
        if (p > 0.72f) {
            // Maps progress 0.72–1 onto 0–1, so the last 28% of takeoff adds up to 0.18 ×
            // beatAccent.
            float tail = (p - 0.72f) / 0.28f;
            tailBoost = smoothstep(tail) * 0.18f * TardisFlightSync.beatAccent();
        }
        // Starts at 0.12 rather than 0, so takeoff shakes a little from its first tick.
        float base = Mth.lerp(core, 0.12f, 1f) + tailBoost;
        return base * TardisClientFlight.flightModeRideMultiplier();
    }

    private static float cruiseMotion() {
        float base = 1f;
        float fp = TardisClientFlight.flightProgress();
        // Varies by at most 4%: 1 at flightProgress 0 and 1.04 at 0.5.
        float arc = 1f + 0.04f * (float) Math.sin(fp * Math.PI);
        float throttle = throttleCruiseGain();
        return base * arc * throttle * TardisClientFlight.flightModeRideMultiplier()
                * (1f + TardisClientFlight.artronStress() * 0.10f);
    }

    private static float landingMotion() {
        float ingress = TardisFlightSync.vortexIngress();
        // Below 0.02 ingress the landing motion is cut to zero instead of trailing off.
        if (ingress <= 0.02f) {
            return 0f;
        }
        // At full ingress and NORMAL throttle this is 1.38 × 0.55 ≈ 0.76 before the ride
        // multiplier.
        return ingress * throttleCruiseGain() * TardisClientFlight.flightModeRideMultiplier() * 0.55f;
    }

    /** Brief interior impact after the engine envelope has already faded. */
    private static float landingTailMotion(float tailProgress) {
        if (!MaterialisationShakeEngine.interiorLandingThudActive()) {
            return 0f;
        }
        // For example, tail progress 0.5 gives easeOutCubic 0.875, so fade is 0.125 and the result
        // is 0.035 × throttle gain × ride multiplier.
        float fade = 1f - easeOutCubic(Mth.clamp(tailProgress, 0f, 1f));
        return fade * 0.28f * throttleCruiseGain() * TardisClientFlight.flightModeRideMultiplier();
    }

    /**
     * Weights sample's layers during landing shake: ingress during state 3, otherwise the tail
     * fade capped at 0.35, or 0 once the thud ends.
     */
    private static float landingLayerWeight() {
        if (TardisClientFlight.flightState() == 3) {
            return TardisFlightSync.vortexIngress();
        }
        if (!MaterialisationShakeEngine.interiorLandingThudActive()) {
            return 0f;
        }
        float p = TardisClientFlight.landingShakeTailProgress();
        return (1f - easeOutCubic(Mth.clamp(p, 0f, 1f))) * 0.35f;
    }

    private static float easeOutCubic(float t) {
        // Clamps first, so inputs outside 0–1 yield exactly 0 or 1.
        float inv = 1f - Mth.clamp(t, 0f, 1f);
        return 1f - inv * inv * inv;
    }

    /**
     * Multiplies the motion target. NORMAL is 1.38 rather than 1, so every phase runs above its
     * base value.
     */
    private static float throttleCruiseGain() {
        return switch (TardisClientFlight.throttle()) {
            case NORMAL -> 1.38f;
            case FASTER -> 1.48f;
            case RAPID -> 1.58f;
            case WARP -> 1.72f;
        };
    }

    /**
     * A separate amplitude scale that sample applies to the pump, hum, bounce and burst layers.
     */
    private static double throttleAmplitude() {
        return switch (TardisClientFlight.throttle()) {
            case NORMAL -> 1.40;
            case FASTER -> 1.48;
            case RAPID -> 1.56;
            case WARP -> 1.66;
        };
    }

    private static double strainWeight() {
        SpaceTimeThrottle setting = TardisClientFlight.throttle();
        double base = switch (setting) {
            case NORMAL -> 0.08;
            case FASTER -> 0.14;
            case RAPID -> 0.24;
            case WARP -> 0.36;
            default -> 0.0;
        };
        return base * TardisClientFlight.stabiliserDampening();
    }

    private static boolean inCruise() {
        // Cruise means the vortex travel leg after the takeoff duration has passed. tickBursts and
        // the strain and chaos layers all depend on it.
        return TardisClientFlight.vortexTravelLeg() && shakeClock > takeoffDurationTicks();
    }

    private static int takeoffDurationTicks() {
        return TardisFlightSounds.takeoffDurationTicks(TardisClientFlight.flightSoundRoot());
    }

    private static void tickBursts() {
        if (burstTicks > 0) {
            burstTicks--;
            // Decay is geometric: an amplitude of 0.2 falls to about 0.094 after 5 ticks, since
            // 0.86^5 ≈ 0.47.
            burstAmp *= 0.86f;
            if (burstTicks == 0 || burstAmp < 0.012f) {
                burstAmp = 0f;
            }
        }
        // No new burst is considered while cooling down. The cooldown counts from the trigger, so
        // it covers the burst duration too.
        if (burstCooldown > 0) {
            burstCooldown--;
            return;
        }
        if (!inCruise() || vortexIngress() < 0.85f) {
            return;
        }

        float stress = TardisClientFlight.vortexStress();
        float artron = TardisClientFlight.artronStress();
        float warpBias = TardisClientFlight.throttleShakeMultiplier() - 1f;
        // This is the per-tick trigger probability. With no stress, no artron and a throttle
        // multiplier of 1 it is 0.0009; limbo adds 0.009, and stabilised control scales the total
        // by 0.62.
        float chance = 0.0009f + stress * 0.0028f + artron * 0.0020f + warpBias * 0.0014f;
        if (TardisClientFlight.vortexLimbo()) {
            chance += 0.009f;
        }
        if (TardisClientFlight.flightControlMode() == FlightControlMode.STABILISED) {
            chance *= 0.62f;
        }

        // Seeds from the clock and flight progress, so the same state always gives the same roll
        // instead of drawing from a random source.
        float phase = shakeClock * 0.11f + TardisClientFlight.flightProgress() * 8.3f;
        if (hash01(phase + 2.1f) > chance) {
            return;
        }

        // With no stress, no artron and no warp bias this is 0.08 × 0.45 = 0.036.
        burstAmp = (0.08f + stress * 0.26f + artron * 0.12f) * (0.45f + warpBias * 0.22f);
        // Because hash01 lies in [0, 1), bursts last 3 to 7 ticks and cooldowns 88 to 157 ticks.
        burstTicks = 3 + (int) (hash01(phase + 6.4f) * 5f);
        burstCooldown = 88 + (int) (hash01(phase + 1.2f) * 70f);
        burstRollDir = hash01(phase + 4.8f) > 0.5f ? 1f : -1f;
        burstPitchDir = hash01(phase + 7.1f) > 0.5f ? 1f : -1f;
    }

    private static double noise(double t, double seed) {
        // The weights 0.5, 0.3 and 0.2 sum to 1, so the output stays within ±1; the seed offsets
        // each call so the axes differ.
        return Math.sin(t + seed) * 0.5
                + Math.sin(t * 2.37 + seed * 1.31) * 0.3
                + Math.sin(t * 4.91 + seed * 2.17) * 0.2;
    }

    private static float hash01(float x) {
        // Takes the fractional part of a scaled sine, giving a pseudo-random value in [0, 1) that
        // is the same for the same input.
        return Mth.frac(Mth.sin(x) * 43758.547f);
    }

    private static float smoothstep(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        // Smoothstep 3c² − 2c³ gives 0 at 0, 0.5 at 0.5 and 1 at 1, with flat slopes at both ends.
        return c * c * (3f - 2f * c);
    }
}
