package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.client.sound.TardisPhasePlayback;
import com.garnelia.gallifreyslegacy.client.sound.TardisSoundEnvelope;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side phase fade: alpha from the sound envelope, or a procedural pulse when no
 * envelope is available.
 */
public final class TardisPhaseFx {

    private TardisPhaseFx() {
    }

    /**
     * Maximum pulse depth — 0 would give constant alpha (pure fade).
     */
    private static final float BODY_PULSE_CAP = 0.18f;
    /**
     * Shimmer depth; also caps the pulse depth.
     */
    private static final float SHIMMER_DEPTH = 0.18f;
    /**
     * Pulse count over the phase for the procedural fallback; the sound envelope is used when valid.
     */
    private static final float PROCEDURAL_PULSES = 6.0f;
    /**
     * Alpha at or above this counts as solid.
     */
    public static final float FADE_CUTOFF = 0.995f;
    /**
     * Alpha at which rematerialization counts as settled and the fade hold is released.
     */
    public static final float FADE_EXIT = 0.999f;

    /**
     * Presence is the raw phase curve. Body and lamp alpha are the values actually applied; all
     * are 1 when opaque.
     */
    public record Sample(float presence, float bodyAlpha, float lampAlpha) {
        public static final Sample OPAQUE = new Sample(1f, 1f, 1f);
    }

    /**
     * Body alpha (0..1) for the exterior model.
     */
    public static float alpha(TardisExteriorBlockEntity be, float partialTick) {
        return sample(be, partialTick).bodyAlpha();
    }

    /**
     * Body alpha (0..1) — reads no level time.
     *
     * @param soundRoot flight (takeoff) or land sound root
     * @param phase     0 = opaque, 1 = takeoff, otherwise land
     * @param progress  0..1 from {@link TardisPhasePlayback}
     */
    public static float alpha(ResourceLocation soundRoot, int phase, float progress) {
        return sample(soundRoot, phase, progress).bodyAlpha();
    }

    public static float lampAlpha(TardisExteriorBlockEntity be, float partialTick) {
        return sample(be, partialTick).lampAlpha();
    }

    public static float lampAlpha(ResourceLocation soundRoot, int phase, float progress) {
        return sample(soundRoot, phase, progress).lampAlpha();
    }

    /**
     * Body envelope plus lamp glow; the lamp alpha is 0 when the lamps are unlit.
     */
    public static Sample sample(TardisExteriorBlockEntity be, float partialTick) {
        // Phase 2 reads the land sound root; every other phase reads the flight root.
        ResourceLocation root = be.phase() == 2 ? be.landSoundRoot() : be.flightSoundRoot();
        float progress = TardisPhasePlayback.forExterior(be, partialTick);
        Sample s = sample(root, be.phase(), progress);
        // With unlit lamps the thread-local lamp alpha is also set to 0, so glowAlpha agrees with
        // this sample.
        if (!be.lampsLit()) {
            LAST_LAMP_ALPHA.set(0f);
            return new Sample(s.presence(), s.bodyAlpha(), 0f);
        }
        return withLampPulse(s, be.phase(), progress, be.phaseElapsed(partialTick), root);
    }

    /**
     * Replaces the lamp alpha with the phase lamp glow curve; phase 0 returns the body sample unchanged.
     */
    public static Sample withLampPulse(Sample body, int phase, float progress, float elapsedTicks,
                                       ResourceLocation soundRoot) {
        if (phase == 0) {
            return body;
        }
        float lamp = TardisExteriorBlockEntity.phaseLampGlow(phase, progress, elapsedTicks, soundRoot);
        LAST_LAMP_ALPHA.set(lamp);
        return new Sample(body.presence(), body.bodyAlpha(), lamp);
    }

    public static Sample sample(ResourceLocation soundRoot, int phase, float progress) {
        if (phase == 0) {
            return opaque();
        }
        float p = Mth.clamp(progress, 0f, 1f);
        float presence = presence(phase, p);

        // Phase 1 uses the takeoff slot; any other non-zero phase uses the land slot.
        String slot = phase == 1 ? "takeoff" : "land";
        TardisSoundEnvelope.Envelope env = TardisSoundEnvelope.forExteriorSlot(soundRoot, slot);
        float loudness = env.isValid() ? env.amplitudeAt(p) : proceduralLoudness(p);

        // Envelope only modulates alpha.
        float pulseDepth = Math.min(BODY_PULSE_CAP, SHIMMER_DEPTH) * loudness;
        // Example: the depth is min(0.18, 0.18) = 0.18. At loudness 1 and presence 1, the body is
        // 1 × 0.82 = 0.82. At loudness 0 the body equals presence.
        float body = Mth.clamp(presence * (1f - pulseDepth), 0f, 1f);
        // Lamp alpha follows the body alpha here.
        float lamp = body;
        // Recorded so that glowAlpha later on this thread sees the lamp value of the latest
        // sample.
        LAST_LAMP_ALPHA.set(lamp);

        return new Sample(presence, body, lamp);
    }

    /**
     * Last lamp alpha sampled on this thread.
     */
    private static final ThreadLocal<Float> LAST_LAMP_ALPHA = new ThreadLocal<>();

    /**
     * Per-TARDIS fade hold: once phasing starts, keep reporting fading until alpha reaches
     * {@link #FADE_EXIT}.
     */
    private static final ConcurrentHashMap<UUID, Boolean> FADING_HOLD = new ConcurrentHashMap<>();

    public static Sample opaque() {
        // Opaque samples also reset the thread's lamp alpha, to 1.
        LAST_LAMP_ALPHA.set(1f);
        return Sample.OPAQUE;
    }

    public static boolean rematSettled(float progress) {
        return Mth.clamp(progress, 0f, 1f) >= FADE_EXIT;
    }

    private static float presence(int phase, float progress) {
        return TardisExteriorBlockEntity.phasePresence(phase, progress);
    }

    /**
     * Last sampled lamp alpha on this thread, or the fallback when none was sampled.
     */
    public static float glowAlpha(float bodyFallback) {
        // This is null until something is sampled on this thread, and again after clearCache on
        // this thread.
        Float lamp = LAST_LAMP_ALPHA.get();
        return lamp != null ? lamp : bodyFallback;
    }

    /**
     * True when the shell must be translucent/occluding. Uses composite fade with mod threshold
     * {@link #FADE_CUTOFF} (not vanilla "A &lt; 255").
     */
    public static boolean isFading(float alpha) {
        return alpha < FADE_CUTOFF;
    }

    /**
     * Game time until which a TARDIS still counts as fading after its last active phase frame.
     */
    private static final ConcurrentHashMap<UUID, Long> POST_PHASE_FADE_UNTIL = new ConcurrentHashMap<>();

    private static final int POST_PHASE_FADE_TICKS = 5;

    /**
     * Per-TARDIS latch: an active phase sets the fade hold and a short post-phase cooldown.
     * Without an active phase, fading lasts through the cooldown and then while the hold is set,
     * until alpha reaches {@link #FADE_EXIT}; otherwise it falls back to {@link #isFading(float)}.
     */
    public static boolean isFading(@Nullable UUID tardisId, boolean phaseActive, float alpha) {
        long now = clientGameTime();
        // An active phase always reports fading. A null id records no hold and no cooldown.
        if (phaseActive) {
            if (tardisId != null) {
                FADING_HOLD.put(tardisId, Boolean.TRUE);
                POST_PHASE_FADE_UNTIL.put(tardisId, now + POST_PHASE_FADE_TICKS);
            }
            return true;
        }
        if (tardisId != null) {
            Long until = POST_PHASE_FADE_UNTIL.get(tardisId);
            // The cooldown runs to now + 5 ticks inclusive after the last active frame. Expired
            // entries are removed here.
            if (until != null && now <= until) {
                return true;
            }
            POST_PHASE_FADE_UNTIL.remove(tardisId);
        }
        // FADE_EXIT is checked before the hold, so reaching 0.999 both ends fading and releases
        // the hold.
        if (alpha >= FADE_EXIT) {
            if (tardisId != null) {
                FADING_HOLD.remove(tardisId);
            }
            return false;
        }
        // Between 0.995 and 0.999, fading is reported only while the hold is set. Without the hold
        // that range counts as solid.
        if (tardisId != null && Boolean.TRUE.equals(FADING_HOLD.get(tardisId))) {
            return true;
        }
        return alpha < FADE_CUTOFF;
    }

    private static long clientGameTime() {
        Minecraft mc = Minecraft.getInstance();
        // Without a client level the time is 0, so cooldown deadlines from a previous level may
        // still count as unexpired.
        if (mc.level != null) {
            return mc.level.getGameTime();
        }
        return 0L;
    }

    /**
     * {@link #isFading(float)} for an alpha byte, clamped to 0..255.
     */
    public static boolean isFadingAlphaByte(int alphaByte) {
        // Example: 253/255 ≈ 0.992 is fading, while 254/255 ≈ 0.996 is solid. Only bytes 254 and
        // 255 count as solid.
        return isFading(Mth.clamp(alphaByte, 0, 255) / 255f);
    }

    /**
     * Fallback loudness when no sound envelope is available.
     */
    private static float proceduralLoudness(float progress) {
        // Loudness is 0 at progress 0 and 1 and peaks at 1 every 1/6 of the way through. Example:
        // at p = 1/12, cos(π) = -1, so osc = 0 and loudness = 1.
        float osc = 0.5f + 0.5f * Mth.cos(progress * PROCEDURAL_PULSES * (float) Math.PI * 2f);
        return 1f - osc;
    }

    /**
     * The lamp alpha is thread-local, so only the calling thread's value is cleared.
     */
    public static void clearCache() {
        TardisSoundEnvelope.clearCache();
        TardisPhasePlayback.clear();
        FADING_HOLD.clear();
        POST_PHASE_FADE_UNTIL.clear();
        LAST_LAMP_ALPHA.remove();
    }

    /**
     * Drops the fade hold and cooldown for one TARDIS.
     */
    public static void clearFadeHold(@Nullable UUID tardisId) {
        if (tardisId == null) return;
        FADING_HOLD.remove(tardisId);
        POST_PHASE_FADE_UNTIL.remove(tardisId);
    }
}
