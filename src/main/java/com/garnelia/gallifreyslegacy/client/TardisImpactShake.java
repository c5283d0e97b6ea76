/*
 * Turns server-reported TARDIS impacts into a decaying camera jolt, using static client state that
 * all methods share. applyFromServer scales the reported strength by an audience factor and raises
 * the stored impulse. That factor is the interior multiplier when the player stands inside that
 * TARDIS; otherwise it is the nearby multiplier times distance and environment falloff. Each
 * accepted hit also seeds pitch and roll biases chosen by the impact kind. clientTick decays the
 * impulse and advances a phase counter that alternates the roll sign of later hits, while applyTo
 * adds sine-based roll, pitch and yaw offsets to the camera for as long as any impulse remains.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.entity.TrackedShells;
import com.garnelia.gallifreyslegacy.network.TardisImpactShakePayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client camera shake from server-sent TARDIS impacts. Impulse decays over ticks; intensity
 * scales with whether the player is inside, distance to the shell and the surrounding environment.
 */
public final class TardisImpactShake {

    /**
     * Per-tick multiplier on the impulse: a maximum impulse of 0.52 drops to about 0.41 after one
     * tick and falls under the 0.004 cutoff after about 20 ticks.
     */
    private static final float IMPULSE_DECAY = 0.78F;
    /**
     * Ceiling applied both to a newly scaled hit and to the merged impulse, so repeated hits
     * cannot stack past it.
     */
    private static final float MAX_IMPULSE = 0.52F;

    private static float impulse;
    private static float impulseRollBias;
    private static float impulsePitchBias;
    private static float impactPhase;
    @Nullable private static UUID lastTardisId;

    private TardisImpactShake() {}

    /**
     * After this reset, applyTo returns false until a new impulse arrives.
     */
    public static void clearClientState() {
        impulse = 0;
        impulseRollBias = 0;
        impulsePitchBias = 0;
        impactPhase = 0;
        lastTardisId = null;
    }

    public static void applyFromServer(UUID tardisId, float strength, byte kind) {
        addImpulse(tardisId, strength, kind);
    }

    private static void addImpulse(UUID tardisId, float strength, byte kind) {
        if (strength <= 0f) {
            return;
        }
        // A zero or negative audience factor discards the hit without touching the current shake
        // or its biases.
        float audience = audienceMultiplier(tardisId);
        if (audience <= 0f) {
            return;
        }
        float scaled = Mth.clamp(strength * audience, 0f, MAX_IMPULSE);
        // A weaker hit is dropped only when it is below 85% of the current impulse. With impulse
        // 0.40, a hit of 0.30 is ignored, but 0.36 passes: the impulse stays 0.40 while the biases
        // are reseeded and the TARDIS is recorded.
        if (scaled <= impulse && scaled < impulse * 0.85f) {
            return;
        }
        // Taking the maximum means a weaker hit that gets past the check never lowers a stronger
        // shake already running.
        impulse = Mth.clamp(Math.max(impulse, scaled), 0f, MAX_IMPULSE);
        lastTardisId = tardisId;
        seedBiases(kind, scaled);
    }

    private static float audienceMultiplier(UUID tardisId) {
        if (playerInsideTardis(tardisId)) {
            // Inside the matching TARDIS, the configured value is used on its own, with no
            // distance or environment falloff; config values are doubles narrowed to float.
            return (float) ((double) TardisConfig.IMPACT_SHAKE_INTERIOR_MULTIPLIER.get());
        }
        float nearby = (float) ((double) TardisConfig.IMPACT_SHAKE_NEARBY_MULTIPLIER.get());
        return nearby * proximityAttenuation(tardisId) * environmentAttenuation();
    }

    /**
     * Quadratic falloff: full strength within 2.5 blocks and 0.22 from 36 blocks. At 19.25 blocks,
     * t = 0.5, giving 0.22 + 0.25 * 0.78 = 0.415. The fixed 0.75 and 0.7 results cover a missing
     * player or level and a shell that cannot be located.
     */
    private static float proximityAttenuation(UUID tardisId) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return 0.75f;
        }
        Vec3 shell = findShellPosition(tardisId);
        if (shell == null) {
            return 0.7f;
        }
        double dist = player.position().distanceTo(shell);
        if (dist <= 2.5) {
            return 1f;
        }
        if (dist >= 36) {
            return 0.22f;
        }
        double t = 1 - (dist - 2.5) / 33.5;
        return (float) (0.22 + t * t * 0.78);
    }

    private static float environmentAttenuation() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return 1f;
        }
        Vec3 anchor = player.position();
        TardisGroundTremorEnvironment.Sample sample =
                TardisGroundTremorEnvironment.sample(player, mc.level, anchor);
        // The environment gain is held to 0.2..1.35, so surroundings can damp the shake or boost
        // it by at most 35%.
        return Mth.clamp(sample.gain(), 0.2f, 1.35f);
    }

    @Nullable
    private static Vec3 findShellPosition(UUID tardisId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        TardisClientScan.PhasingSource phasing = TardisClientScan.phasingSources().get(tardisId);
        if (phasing != null) {
            return phasing.anchor();
        }
        // A one-element array lets the lambda store the first match, because locals captured by a
        // lambda cannot be reassigned.
        Vec3[] found = new Vec3[] {null};
        TrackedShells.forEach(mc.level, falling -> {
            if (found[0] == null && tardisId.equals(falling.tardisId())) {
                found[0] = falling.position();
            }
        });
        if (found[0] != null) {
            return found[0];
        }
        for (TardisExteriorBlockEntity exterior : TardisClientScan.openExteriors()) {
            if (tardisId.equals(exterior.tardisId())) {
                return Vec3.atCenterOf(exterior.getBlockPos());
            }
        }
        return null;
    }

    /**
     * Both conditions are needed: the player must be in an interior, and one of the scanned
     * interior doors must belong to this TARDIS.
     */
    private static boolean playerInsideTardis(UUID tardisId) {
        if (!TardisClientScan.isPlayerInTardisInterior()) {
            return false;
        }
        for (TardisInteriorDoorBlockEntity door : TardisClientScan.interiorDoors()) {
            if (tardisId.equals(door.tardisId())) {
                return true;
            }
        }
        return false;
    }

    private static void seedBiases(byte kind, float scaled) {
        // The phase rises by at least 0.15 every tick, so its integer part alternates between even
        // and odd over time. Hits that land in different halves therefore roll in opposite
        // directions.
        float sign = impactPhase % 2f < 1f ? 1f : -1f;
        // Wall impacts get the largest roll, gravity landings a strong forward pitch, and any
        // other kind a mild wobble. For example, a gravity landing with scaled 0.5 gives pitch
        // bias 0.56 and roll bias ±0.35.
        switch (kind) {
            case TardisImpactShakePayload.KIND_GRAVITY_LAND -> {
                impulsePitchBias = 0.42f + scaled * 0.28f;
                impulseRollBias = sign * (0.20f + scaled * 0.30f);
            }
            case TardisImpactShakePayload.KIND_IMPACT_WALL -> {
                impulsePitchBias = 0.36f + scaled * 0.42f;
                impulseRollBias = sign * (0.46f + scaled * 0.55f);
            }
            default -> {
                impulsePitchBias = 0.16f + scaled * 0.18f;
                impulseRollBias = sign * (0.28f + scaled * 0.34f);
            }
        }
    }

    public static void clientTick() {
        // Once the impulse falls under the cutoff it is snapped to zero, and only then do the
        // biases fade by 0.82 per tick. While it is strong, the phase also moves faster.
        impulse *= IMPULSE_DECAY;
        if (impulse < 0.004f) {
            impulse = 0f;
            impulseRollBias *= 0.82f;
            impulsePitchBias *= 0.82f;
        }
        impactPhase += 0.15f + impulse * 0.35f;
    }

    /** Additive jolt on the camera angles; call from {@code ComputeCameraAngles}. */
    public static boolean applyTo(ViewportEvent.ComputeCameraAngles event, float tickClock) {
        // The return value tells the caller whether the camera angles were changed on this call.
        if (impulse <= 0f) {
            return false;
        }
        double feel = (double) TardisConfig.IMPACT_SHAKE_INTENSITY.get();
        if (feel <= 0) {
            return false;
        }
        double t = tickClock + event.getPartialTick();
        // The frequency rises with strength, from 2.4 at rest to 4.48 at the 0.52 maximum.
        double freq = 2.4 + impulse * 4.0;
        double amp = impulse * feel;
        // Two detuned sines whose weights sum to 1 are multiplied by the amplitude and the bias.
        // The bias therefore sets the phase offset, the size and, through its sign, the direction
        // of the roll.
        double roll = (Math.sin(t * freq + impulseRollBias * 3.1) * 0.62
                        + Math.sin(t * freq * 1.47 + 1.1) * 0.38)
                * amp
                * 2.4
                * impulseRollBias;
        double pitch = (Math.sin(t * freq * 1.21 + impulsePitchBias * 2.4) * 0.58
                        + Math.sin(t * freq * 0.83 + 2.6) * 0.42)
                * amp
                * 2.8
                * impulsePitchBias;
        double yaw = Math.sin(t * freq * 0.71 + impulseRollBias) * amp * 1.1 * impulseRollBias;
        // Each axis delta is capped separately (5.5, 4.5 and 2.0 degrees) and then added to
        // whatever angles the event already holds.
        event.setRoll(clampDelta(event.getRoll(), (float) roll, 5.5f));
        event.setPitch(clampDelta(event.getPitch(), (float) pitch, 4.5f));
        event.setYaw(clampDelta(event.getYaw(), (float) yaw, 2.0f));
        return true;
    }

    private static float clampDelta(float current, float delta, float maxAbs) {
        return current + Mth.clamp(delta, -maxAbs, maxAbs);
    }

    public static float impulse() {
        return impulse;
    }
}
