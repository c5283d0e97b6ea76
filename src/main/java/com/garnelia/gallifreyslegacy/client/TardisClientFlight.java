/*
 * Copies the flight data of the door that TardisClientScan reports as the primary flight door into
 * static fields, and derives camera and shake values from them. clientTick should run once per
 * client tick. It saves last tick's state, copies the synced values, and counts ticks in the
 * current phase. When takeoff starts, landing starts or landing ends, it sets FOV kicks, landing
 * roughness or a landing shake tail. It then ticks the shake engine and flight sound sync and
 * decays the kicks. The getters read these fields, and missing sound roots fall back from land to
 * flight to exterior to the default exterior.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.shake.MaterialisationShakeEngine;
import com.garnelia.gallifreyslegacy.client.sound.TardisFlightSync;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.content.TardisFlightSounds;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.flight.FlightControlMode;
import com.garnelia.gallifreyslegacy.flight.SpaceTimeThrottle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side flight cache and derived motion parameters for TARDIS flight feel.
 */
public final class TardisClientFlight {

    /**
     * Applied to fovKick once per tick, so a kick of 0.32 drops below the 0.008 cutoff after about
     * 25 ticks.
     */
    private static final float FOV_KICK_DECAY = 0.86f;
    /**
     * Decays faster than the takeoff kick: from 0.38 it drops below 0.008 after about 12 ticks.
     */
    private static final float LANDING_FOV_DECAY = 0.72f;

    /** Landing shake tail length in ticks. */
    public static final int LANDING_SHAKE_TAIL_TICKS = 26;

    private TardisClientFlight() {
    }

    /**
     * prevFlightState holds last tick's state for the edge tests, and phaseTicks counts ticks
     * since flightState last changed.
     */
    private static int prevFlightState;
    private static int flightState;
    private static int phaseTicks;

    private static int spaceTimeThrottle = 1;
    private static int flightControlMode;
    private static int danceShake;
    private static boolean vortexLimbo;
    private static boolean vortexFlightEnabled = true;
    private static long flightDeparture;
    private static long flightArrival;

    private static @Nullable ResourceLocation exteriorType;
    private static @Nullable ResourceLocation flightSoundRoot;
    private static @Nullable ResourceLocation landSoundRoot;
    private static @Nullable ResourceLocation flightLoopSoundRoot;
    private static float audioFlightVolume = 1.0f;
    private static @Nullable BlockPos doorPos;

    /**
     * The takeoff and landing kicks decay separately, and fovKick() reports the larger of the two.
     */
    private static float fovKick;
    private static float landingFovKick;
    private static float landingRoughness = 1f;
    /**
     * A snapshot of vortexLimbo taken when landing begins, and read by computeLandingRoughness.
     */
    private static boolean limboAtLanding;

    /**
     * Countdown that keeps the landing shake going after state 3 ends, with the exterior captured
     * at that moment.
     */
    private static int landingShakeTailTicks;
    private static int landingShakeTailTotal;
    private static @Nullable ResourceLocation landingShakeExterior;

    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) {
            resetAll();
            return;
        }

        // This must come before applyScan so the edge tests compare last tick's state against the
        // fresh one.
        prevFlightState = flightState;
        applyScan();

        // Resets to 0 on the tick the state changes, so the first tick of a phase reads 0.
        phaseTicks = flightState == prevFlightState ? phaseTicks + 1 : 0;

        if (justEnteredTakeoff()) {
            float feel = throttleFeelNorm();
            // With a feel of 0 the kick is 0.32, and with a feel of 1 it is 0.46.
            fovKick = 0.32f + feel * 0.14f;
        } else if (justEnteredLanding()) {
            // The limbo snapshot has to be taken before computeLandingRoughness, which reads
            // limboAtLanding.
            limboAtLanding = vortexLimbo;
            landingRoughness = computeLandingRoughness(throttleNorm());
            float feel = throttleFeelNorm();
            // Example: feel 1 and roughness 1.52 give 0.38 + 0.22 × 1.52 ≈ 0.714.
            landingFovKick = 0.38f + feel * 0.22f * landingRoughness;
        } else if (justExitedLanding()) {
            landingShakeExterior = exteriorType;
            // The tail length comes from the sound sync for the active land sound root, and the
            // countdown below consumes it.
            landingShakeTailTotal = TardisFlightSync.landingTailTicks(landSoundRoot());
            landingShakeTailTicks = landingShakeTailTotal;
        }

        // Runs after this tick's state, edges and kicks are set, and before the tail countdown and
        // the decay.
        MaterialisationShakeEngine.clientTick();
        TardisFlightSync.clientTick();

        if (landingShakeTailTicks > 0) {
            landingShakeTailTicks--;
            // Clearing the exterior lets landingShakeExteriorType fall back to the current
            // exterior.
            if (landingShakeTailTicks == 0) {
                landingShakeExterior = null;
            }
        }

        fovKick *= FOV_KICK_DECAY;
        // Snaps tiny residues to exactly zero so the kick does not decay forever.
        if (fovKick < 0.008f) {
            fovKick = 0f;
        }
        landingFovKick *= LANDING_FOV_DECAY;
        if (landingFovKick < 0.008f) {
            landingFovKick = 0f;
        }
    }

    /**
     * Unlike applyScan's empty case, this also clears the previous state, phase counter, kicks,
     * tail and sound sync state, but it leaves audioFlightVolume as it is.
     */
    private static void resetAll() {
        prevFlightState = 0;
        flightState = 0;
        phaseTicks = 0;
        spaceTimeThrottle = 1;
        flightControlMode = 0;
        danceShake = 0;
        vortexLimbo = false;
        vortexFlightEnabled = true;
        flightArrival = 0L;
        flightDeparture = 0L;
        exteriorType = null;
        flightSoundRoot = null;
        landSoundRoot = null;
        flightLoopSoundRoot = null;
        doorPos = null;
        fovKick = 0f;
        landingFovKick = 0f;
        landingRoughness = 1f;
        limboAtLanding = false;
        landingShakeTailTicks = 0;
        landingShakeTailTotal = 0;
        landingShakeExterior = null;
        TardisFlightSync.clearClientState();
    }

    /**
     * With no door, the synced fields fall back to defaults while prevFlightState is kept, so
     * losing the door during landing still counts as landing ending on this tick.
     */
    private static void applyScan() {
        TardisInteriorDoorBlockEntity door = TardisClientScan.primaryFlightDoor();
        if (door == null) {
            flightState = 0;
            spaceTimeThrottle = 1;
            flightControlMode = 0;
            danceShake = 0;
            vortexLimbo = false;
            vortexFlightEnabled = true;
            flightArrival = 0L;
            flightDeparture = 0L;
            exteriorType = null;
            flightSoundRoot = null;
            landSoundRoot = null;
            flightLoopSoundRoot = null;
            audioFlightVolume = 1.0f;
            doorPos = null;
            return;
        }
        flightState = door.flightState();
        spaceTimeThrottle = door.spaceTimeThrottle();
        flightControlMode = door.syncedFlightControlMode();
        danceShake = door.syncedDanceShake();
        vortexLimbo = door.syncedVortexLimbo();
        vortexFlightEnabled = door.syncedVortexFlightEnabled();
        flightDeparture = door.flightDeparture();
        flightArrival = door.flightArrival();
        exteriorType = door.exteriorType();
        flightSoundRoot = door.flightSoundRoot();
        landSoundRoot = door.landSoundRoot();
        flightLoopSoundRoot = door.flightLoopSoundRoot();
        audioFlightVolume = door.syncedAudioFlightVolume();
        doorPos = door.getBlockPos();
    }

    // Flight states: 0 = idle, 1 = takeoff, 2 = travel, 3 = landing.
    public static boolean justEnteredTakeoff() {
        // Each edge test is true only on the single tick of the change.
        return prevFlightState != 1
                && flightState == 1;
    }

    public static boolean justEnteredLanding() {
        return prevFlightState != 3
                && flightState == 3;
    }

    public static boolean justExitedLanding() {
        // Only a change from landing to idle counts, and not a change from landing to any other
        // state.
        return prevFlightState == 3
                && flightState == 0;
    }

    public static boolean landingShakeActive() {
        return flightState == 3 || landingShakeTailTicks > 0;
    }

    public static float landingShakeTailProgress() {
        if (landingShakeTailTicks <= 0 || landingShakeTailTotal <= 0) {
            return 1f;
        }
        // Example: a total of 20 with 5 ticks left gives 0.75, and with no tail running the result
        // is 1.
        return 1f - (float) landingShakeTailTicks / landingShakeTailTotal;
    }

    public static @Nullable ResourceLocation landingShakeExteriorType() {
        return landingShakeExterior != null ? landingShakeExterior : exteriorType();
    }

    public static boolean flying() {
        return flightState != 0;
    }

    public static int flightState() {
        return flightState;
    }

    public static int phaseTicks() {
        return phaseTicks;
    }

    public static SpaceTimeThrottle throttle() {
        return SpaceTimeThrottle.bySetting(spaceTimeThrottle);
    }

    /** 0 = Normal … 1 = Warp for interpolation. */
    public static float throttleNorm() {
        // Setting 1 gives 0 and setting 4 gives 1; for example, setting 2 gives about 0.333.
        return (throttle().setting() - 1) / 3f;
    }

    public static boolean isWarpThrottle() {
        return throttle() == SpaceTimeThrottle.WARP;
    }

    public static float throttleShakeMultiplier() {
        return switch (throttle()) {
            case NORMAL -> 1.0f;
            case FASTER -> 1.1f;
            case RAPID -> 1.2f;
            case WARP -> 1.32f;
        };
    }

    public static float throttleFeelNorm() {
        float t = throttleNorm();
        // Smoothstep easing: t = 1/3 gives about 0.259 and t = 0.5 gives 0.5, with ends fixed at 0
        // and 1.
        return t * t * (3f - 2f * t);
    }

    public static float danceShakeMultiplier() {
        // Negative values count as 0, and each unit adds 0.5, so 2 gives 2.0.
        return 1f + 0.5f * Math.max(0, danceShake);
    }

    /** Dampening on oscillatory shake in stabilised mode. */
    public static float stabiliserDampening() {
        if (flightControlMode() != FlightControlMode.STABILISED) {
            return 1f;
        }
        // Moves linearly from 0.62 at feel 0 to 0.92 at feel 1.
        return Mth.lerp(throttleFeelNorm(), 0.62f, 0.92f);
    }

    public static float flightProgress() {
        // The result is clamped to 0..1.
        return Mth.clamp(rawFlightProgress(), 0f, 1f);
    }

    public static float takeoffProgress() {
        if (flightState != 1) {
            return 0f;
        }
        // Phase ticks are measured against the takeoff sound's length, and a non-positive length
        // reports the phase as complete.
        int ticks = TardisFlightSounds.takeoffDurationTicks(flightSoundRoot());
        if (ticks <= 0) {
            return 1f;
        }
        return Mth.clamp(phaseTicks / (float) ticks, 0f, 1f);
    }

    public static float landingProgress() {
        if (flightState != 3) {
            return 0f;
        }
        int ticks = TardisFlightSounds.landDurationTicks(landSoundRoot());
        if (ticks <= 0) {
            return 1f;
        }
        return Mth.clamp(phaseTicks / (float) ticks, 0f, 1f);
    }

    /** Motion shake intensity. */
    public static float rideIntensity() {
        return TardisFlightShake.motionIntensity();
    }

    /** Vortex chop once deep in time-space. */
    public static float vortexIngress() {
        return TardisFlightShake.vortexIngress();
    }

    public static float flightModeRideMultiplier() {
        float m = 1f;
        if (flightControlMode() == FlightControlMode.UNSTABILISED) {
            // The factors multiply, so unstabilised flight in limbo gives 1.14 × 1.35 ≈ 1.539.
            m *= 1.14f;
        }
        if (vortexLimbo) {
            m *= 1.35f;
        }
        return m;
    }

    public static FlightControlMode flightControlMode() {
        return FlightControlMode.byOrdinal(flightControlMode);
    }

    public static boolean vortexLimbo() {
        return vortexLimbo;
    }

    public static boolean vortexTravelLeg() {
        return vortexFlightEnabled && flightState == 2;
    }

    /** Vortex stress during the travel leg, 0..1.15. */
    public static float vortexStress() {
        if (!vortexTravelLeg()) {
            return 0f;
        }
        float fp = flightProgress();
        // A sine arc that is 0 at departure and arrival and peaks at 1 halfway.
        float arc = (float) Math.sin(fp * Math.PI);
        float feel = throttleFeelNorm();
        float ingress = vortexIngress();
        // Example: progress 0.5 and ingress 1 give 0.58, feel 1 adds 0.08 for 0.66, and limbo
        // raises that to 0.858, capped at 1.15.
        float stress = Mth.clamp((0.28f + arc * 0.30f) * ingress, 0f, 1f);
        stress += feel * 0.08f;
        if (vortexLimbo) {
            stress *= 1.3f;
        }
        return Mth.clamp(stress, 0f, 1.15f);
    }

    /** Slow wander in the vortex, in degrees. */
    public static float vortexDriftDegrees() {
        if (!vortexTravelLeg()) {
            return 0f;
        }
        float feel = throttleFeelNorm();
        // Two waves with unrelated frequencies make a slow, irregular wobble; the first one's rate
        // rises from 0.034 to 0.054 rad per tick with throttle feel.
        float wobble = (float) Math.sin(phaseTicks * (0.034f + feel * 0.020f))
                * (float) Math.cos(phaseTicks * 0.020f + 1.7f);
        return wobble * rideIntensity() * vortexIngress() * 1.8f;
    }

    public static ResourceLocation exteriorType() {
        return exteriorType != null ? exteriorType : TardisData.DEFAULT_EXTERIOR;
    }

    public static long flightDeparture() {
        return flightDeparture;
    }

    public static long flightArrival() {
        return flightArrival;
    }

    public static ResourceLocation flightSoundRoot() {
        // Land and loop roots fall back to the flight root, which falls back to the exterior type.
        return flightSoundRoot != null ? flightSoundRoot : exteriorType();
    }

    public static ResourceLocation landSoundRoot() {
        return landSoundRoot != null ? landSoundRoot : flightSoundRoot();
    }

    public static ResourceLocation flightLoopSoundRoot() {
        return flightLoopSoundRoot != null ? flightLoopSoundRoot : flightSoundRoot();
    }

    public static float audioFlightVolume() {
        return audioFlightVolume;
    }

    public static @Nullable BlockPos doorPos() {
        return doorPos;
    }

    public static float fovKick() {
        return Math.max(fovKick, landingFovKick);
    }

    public static float landingRoughness() {
        return landingRoughness;
    }

    /**
     * Client prediction of critical-power stress for synced controls/HUD feel.
     */
    public static float artronStress() {
        TardisInteriorDoorBlockEntity door = TardisClientScan.primaryFlightDoor();
        if (door == null) {
            return 0f;
        }
        // A non-positive capacity returns 0, which also avoids dividing by zero below.
        double max = door.syncedArtronMax();
        if (max <= 0.0) {
            return 0f;
        }
        double energy = door.syncedArtronEnergy();
        double ratio = energy / max;
        double critical = TardisConfig.ARTRON_CRITICAL_THRESHOLD.get();
        double takeoffMin = TardisConfig.ARTRON_TAKEOFF_MINIMUM.get();

        // Stress is zero only when both the ratio and the absolute energy are at or above their
        // thresholds.
        if (ratio >= critical && energy >= takeoffMin) {
            return 0f;
        }

        // Example: critical 0.2 and ratio 0.1 give 0.5, energy 30 against a minimum of 100 gives
        // 0.7, and the larger value, 0.7, wins.
        float fromRatio = (float) Mth.clamp((critical - ratio) / critical, 0.0, 1.0);
        float fromAbsolute = energy < takeoffMin
                ? (float) Mth.clamp(1.0 - (energy / takeoffMin), 0.0, 1.0)
                : 0f;
        return Mth.clamp(Math.max(fromRatio, fromAbsolute), 0f, 1f);
    }

    /** Flight progress like {@link #flightProgress()}, but not capped at 1 once arrival has passed. */
    private static float rawFlightProgress() {
        // Unset or inverted timestamps give 0, which also rules out a zero or negative divisor.
        if (flightDeparture <= 0L || flightArrival <= flightDeparture) {
            return 0f;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return 0f;
        }
        long now = level.getGameTime();
        // Below 0 before departure and above 1 after arrival, which computeLandingRoughness relies
        // on.
        return (float) (now - flightDeparture) / (float) (flightArrival - flightDeparture);
    }

    /** Landing roughness from control mode, limbo and how far through the flight the landing began. */
    private static float computeLandingRoughness(float throttleNorm) {
        // Stabilised landings ignore progress and range from 0.5 to 0.7.
        if (flightControlMode() == FlightControlMode.STABILISED) {
            return 0.5f + 0.2f * throttleNorm;
        }
        float progress = rawFlightProgress();
        // Landing in limbo, or more than 4% past arrival, is roughest, while landing between 86%
        // and 103% is smoothest. Example: progress 0.9 at normal throttle gives 0.60, and progress
        // 1.035 falls through to 0.80.
        if (limboAtLanding || progress > 1.04f) {
            return 1.22f + 0.30f * throttleNorm;
        }
        if (progress < 0.52f) {
            return 1.02f + 0.32f * throttleNorm;
        }
        if (progress >= 0.86f && progress <= 1.03f) {
            return 0.60f + 0.20f * throttleNorm;
        }
        return 0.80f + 0.26f * throttleNorm;
    }
}
