/*
 * Plays a single preview of a console audio cue, chosen using the console payload's exterior,
 * interior and displayed sound pack. `play` works out a file stem for the cue and asks
 * `TardisAudioMatrix` for candidate sound events. It picks one at random, scales its volume by the
 * payload's category percent and the pack's volume and pitch, then plays it as a one-shot.
 * `active` and `cooldownUntilMs` are shared by `play`, `stop` and `onCooldown`: starting a preview
 * always ends the previous one first, and a successful play blocks further previews for 750 ms of
 * wall-clock time.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import com.garnelia.gallifreyslegacy.api.audio.TardisAudioApi;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioCue;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlSounds;
import com.garnelia.gallifreyslegacy.content.FlightAudio;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.content.TardisSoundPackDef;
import com.garnelia.gallifreyslegacy.content.TardisSoundPackRegistry;
import com.garnelia.gallifreyslegacy.network.console.ConsoleOpenPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * Plays a single preview of a console audio cue, with a short wall-clock cooldown between previews.
 */
public final class TardisAudioPreview {
    public static final int COOLDOWN_TICKS = 15;

    /**
     * The preview now playing, kept so the next `play` or `stop` can end it; null when none is
     * held.
     */
    @Nullable
    private static SoundInstance active;
    /**
     * Wall-clock milliseconds before which `play` refuses and `onCooldown` is true; it is set only
     * after a sound actually starts.
     */
    private static long cooldownUntilMs;

    private TardisAudioPreview() {}

    public static boolean play(ConsoleOpenPayload data, TardisAudioSlot slot) {
        // A null slot fails at once; otherwise the slot's file-slot string is used as the cue id.
        return slot != null && play(data, slot.fileSlot());
    }

    public static boolean play(ConsoleOpenPayload data, String cueId) {
        if (data == null || cueId == null || cueId.isBlank()) return false;
        // This is checked before any lookup, so a call rejected by the cooldown leaves the current
        // preview playing.
        if (System.currentTimeMillis() < cooldownUntilMs) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSoundManager() == null) return false;

        ResourceLocation exterior = ResourceLocation.tryParse(data.exteriorId());
        ResourceLocation interior = ResourceLocation.tryParse(data.interiorId());
        String cue = cueId.trim().toLowerCase(Locale.ROOT);
        // The stem is chosen by falling back in order: the flight-audio stem, then the control
        // scan stem, then the normalized cue itself.
        String stem = FlightAudio.fileStem(cue);
        if (stem == null || stem.isBlank()) stem = ConsoleControlSounds.scanStem(cue);
        if (stem == null || stem.isBlank()) stem = cue;
        String choice = FlightAudio.displayedChoice(data, cue);
        List<ResourceLocation> ids = TardisAudioMatrix.resolveEvents(choice, exterior, interior, stem);
        // When no events resolve, the old preview is still stopped, so a failed preview never
        // leaves a stale sound playing.
        if (ids.isEmpty()) {
            stop();
            return false;
        }

        // The level's random source is used when a level is loaded, and a fresh one otherwise.
        ResourceLocation soundId = pick(ids, mc.level != null ? mc.level.getRandom() : RandomSource.create());
        // The id must be known to the sound manager; an id resolved from an absent pack fails
        // here.
        if (mc.getSoundManager().getSoundEvent(soundId) == null) {
            stop();
            return false;
        }

        // Example: a category percent of 80 gives 0.8, a pack volume of 0.5 makes it 0.4, and the
        // reject cue then takes it to 0.12.
        float vol = volumeFor(data, cue);
        float pitch = 1f;
        // Events above were resolved with the unmigrated choice; only the pack-definition lookup
        // uses the migrated one.
        choice = TardisAudioMatrix.migrateChoice(choice);
        TardisSoundPackDef packDef = TardisSoundPackRegistry.byChoice(choice);
        if (packDef != null) {
            vol *= packDef.volume();
            pitch *= packDef.pitch();
        }
        if (TardisAudioSlot.REJECT.fileSlot().equals(cue)) {
            vol *= 0.3f;
            pitch *= 0.8f;
        }
        // Any volume at or below 0.001 counts as muted and is treated as a failure.
        if (vol <= 0.001f) {
            stop();
            return false;
        }

        stop();
        active = new TardisOneShotSoundInstance(soundId, SoundSource.BLOCKS, vol, pitch);
        mc.getSoundManager().play(active);
        cooldownUntilMs = System.currentTimeMillis() + 750L;
        return true;
    }

    public static void stop() {
        Minecraft mc = Minecraft.getInstance();
        if (active != null && mc.getSoundManager() != null) {
            mc.getSoundManager().stop(active);
        }
        active = null;
    }

    public static boolean onCooldown() {
        return System.currentTimeMillis() < cooldownUntilMs;
    }

    /**
     * The category comes from the slot, else from the registered cue, else defaults to DOORS. The
     * percent is clamped to 0–100 and divided by 100, so 150 gives 1.0 and -5 gives 0.
     */
    private static float volumeFor(ConsoleOpenPayload data, String cueId) {
        TardisAudioSlot slot = TardisAudioSlot.byId(cueId);
        TardisAudioSlot.Category cat = slot != null
            ? slot.category()
            : TardisAudioApi.getCue(cueId).map(TardisAudioCue::category).orElse(TardisAudioSlot.Category.DOORS);
        int percent = switch (cat) {
            case DOORS -> data.audioDoorVolume();
            case FLIGHT -> data.audioFlightVolume();
            case AMBIENT -> data.audioHumVolume();
            case CONSOLE -> data.audioControlVolume();
        };
        return Math.max(0, Math.min(100, percent)) / 100f;
    }

    private static ResourceLocation pick(List<ResourceLocation> ids, RandomSource random) {
        if (ids.size() == 1) return ids.getFirst();
        return ids.get(random.nextInt(ids.size()));
    }
}
