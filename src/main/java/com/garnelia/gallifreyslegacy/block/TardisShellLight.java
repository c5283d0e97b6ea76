package com.garnelia.gallifreyslegacy.block;

import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.client.sound.TardisSoundEnvelope;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * Emission curve for the Type 40 shell.
 *
 * <p>Outside a flight phase the shell glows fully. During takeoff and landing the glow follows
 * the pulse of the phase's sound (or a slow fallback wave when no sound envelope is available),
 * scaled by how present the shell is.
 */
public final class TardisShellLight {

    private TardisShellLight() {}

    /**
     * Presence at or above this gives full glow. For example, presence 0.25 gives a held factor of
     * 0.5.
     */
    private static final float MATERIALIZE_HOLD = 0.50f;
    private static final float FALLBACK_CYCLE_TICKS = 50f;

    /** Relative glow of the shell, from 0 to 1. */
    public static float glow(int phase, float progress, float elapsedTicks, @Nullable ResourceLocation soundRoot) {
        if (phase == 0) return 1f;
        float p = Mth.clamp(progress, 0f, 1f);
        float presence = TardisExteriorBlockEntity.phasePresence(phase, p);
        // Past the sound's quiet point only the tail ambience remains; the shell steadies there.
        float quiet = quietPoint(phase, soundRoot);
        // Takeoff never steadies early. A quiet point below 0.82, or the 1 returned when no
        // envelope is read, only steadies at the very end.
        if (phase != 1 && quiet >= 0.82f && p >= quiet) return 1f;
        float wave = beat(phase, p, elapsedTicks, soundRoot);
        // Lighting snaps in promptly rather than waiting for the model to be fully present.
        float held = Mth.clamp(presence / MATERIALIZE_HOLD, 0f, 1f);
        // Only takeoff blends toward the shell's presence at the end of the phase.
        float glow = held * wave;
        if (phase == 1 && p >= 0.82f) {
            // Smoothstep over the last 18% of takeoff. At p 0.91, t is 0.5 and the glow lands
            // halfway between the beat and presence.
            float t = (p - 0.82f) / 0.18f;
            t = t * t * (3f - 2f * t);
            glow = Mth.lerp(Mth.clamp(t, 0f, 1f), glow, presence);
        }
        return Mth.clamp(glow, 0f, 1f);
    }

    /** Progress at which this phase's sound tail begins. */
    private static float quietPoint(int phase, @Nullable ResourceLocation soundRoot) {
        // The envelope is read only on the client. On the server, or without a sound root, there
        // is no tail and nothing steadies early.
        if (soundRoot == null || phase == 0 || !FMLEnvironment.dist.isClient()) return 1f;
        try {
            String slot = phase == 1 ? "takeoff" : "land";
            var env = TardisSoundEnvelope.forExteriorSlot(soundRoot, slot);
            if (!env.isValid()) return 1f;
            float end = env.tailStartProgress();
            // A fully silent sound must never freeze the shell into permanent quiet.
            return end < 0.05f ? 1f : Mth.clamp(end, 0.05f, 1f);
        } catch (Throwable ignored) {
            return 1f;
        }
    }

    /** Light emission level of the shell, 0 when the lamps are off. */
    public static int emission(boolean lampsLit, int phase, float progress, float elapsedTicks, @Nullable ResourceLocation soundRoot) {
        if (!lampsLit) return 0;
        if (phase == 0) return 12;
        // Glow is scaled to levels 0 to 12. A glow of 0.5 gives 6.
        return Mth.clamp(Math.round(12f * glow(phase, progress, elapsedTicks, soundRoot)), 0, 12);
    }

    private static float beat(int phase, float progress, float elapsedTicks, @Nullable ResourceLocation soundRoot) {
        // Lighting follows the sound's loudness when its envelope is available on the client.
        if (soundRoot != null && FMLEnvironment.dist.isClient()) {
            try {
                String slot = phase == 1 ? "takeoff" : "land";
                var env = TardisSoundEnvelope.forExteriorSlot(soundRoot, slot);
                if (env.isValid()) return env.pulseAt(progress);
            } catch (Throwable ignored) {}
        }
        // Fallback cosine with a 50-tick period, mapped to 0.7 to 1. Tick 0 gives 1 and tick 25
        // gives 0.7.
        float wave = 0.5f + 0.5f * Mth.cos(elapsedTicks / FALLBACK_CYCLE_TICKS * Mth.TWO_PI);
        return Mth.lerp(wave, 0.7f, 1f);
    }
}
