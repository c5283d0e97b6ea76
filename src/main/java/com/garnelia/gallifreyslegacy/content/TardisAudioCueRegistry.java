package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioChoiceLogic;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioCue;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Inventory of every sound cue the TARDIS knows: the builtin slots plus any custom cue
 * ids registered at runtime. Seeded from the {@link TardisAudioSlot} enum on first use.
 */
public final class TardisAudioCueRegistry {
    /**
     * Insertion order is kept: builtins first in enum order, then custom cues in registration
     * order. Replacing a custom cue keeps its position. Keys are trimmed and lowercased.
     */
    private static final Map<String, TardisAudioCue> ENTRIES = new LinkedHashMap<>();
    /**
     * Checked again inside the lock so that seeding runs exactly once.
     */
    private static volatile boolean seeded;

    private TardisAudioCueRegistry() {}

    private static void ensureSeeded() {
        if (seeded) return;
        synchronized (TardisAudioCueRegistry.class) {
            if (seeded) return;
            for (TardisAudioSlot slot : TardisAudioSlot.values()) {
                TardisAudioCue cue = TardisAudioCue.ofBuiltin(slot);
                ENTRIES.put(cue.id(), cue);
            }
            seeded = true;
        }
    }

    /**
     * Registers a custom cue. Re-registering a custom id replaces it; a custom cue under a
     * builtin id is refused. Returns whether it registered.
     */
    public static synchronized boolean register(String id, TardisAudioSlot.Category category, Component displayName) {
        ensureSeeded();
        if (!TardisAudioChoiceLogic.isValidCustomCueId(id)) {
            TardisMod.LOGGER.warn("Rejected audio cue id '{}'", id);
            return false;
        }
        // Ids are normalised so that differently cased or padded ids name the same cue.
        String key = id.trim().toLowerCase(Locale.ROOT);
        TardisAudioCue existing = ENTRIES.get(key);
        if (existing != null && existing.builtin()) {
            TardisMod.LOGGER.warn("Cannot replace builtin audio cue '{}'", key);
            return false;
        }
        ENTRIES.put(key, TardisAudioCue.ofCustom(key, category, displayName));
        // The audio matrix cache must be cleared after any change or it keeps the old cue set.
        TardisAudioMatrix.clearCache();
        return true;
    }

    /** Removes a custom cue. Builtins are never removed. */
    public static synchronized boolean unregister(String id) {
        ensureSeeded();
        if (id == null || id.isBlank()) return false;
        String key = id.trim().toLowerCase(Locale.ROOT);
        TardisAudioCue existing = ENTRIES.get(key);
        // Unknown ids and builtin ids both return false without changing anything.
        if (existing == null || existing.builtin()) return false;
        ENTRIES.remove(key);
        TardisAudioMatrix.clearCache();
        return true;
    }

    public static synchronized Optional<TardisAudioCue> get(@Nullable String id) {
        ensureSeeded();
        if (id == null || id.isBlank()) return Optional.empty();
        return Optional.ofNullable(ENTRIES.get(id.trim().toLowerCase(Locale.ROOT)));
    }

    public static synchronized Collection<TardisAudioCue> all() {
        ensureSeeded();
        // Returns a read-only snapshot that does not change with later registrations.
        return Collections.unmodifiableCollection(List.copyOf(ENTRIES.values()));
    }

    public static synchronized List<TardisAudioCue> cuesIn(TardisAudioSlot.Category category) {
        ensureSeeded();
        List<TardisAudioCue> out = new ArrayList<>();
        for (TardisAudioCue cue : ENTRIES.values()) {
            if (cue.category() == category) out.add(cue);
        }
        // Returns a snapshot that does not change with later registrations.
        return List.copyOf(out);
    }

    /** The custom (registered at runtime) cues only. */
    public static synchronized List<TardisAudioCue> customCues() {
        ensureSeeded();
        List<TardisAudioCue> out = new ArrayList<>();
        for (TardisAudioCue cue : ENTRIES.values()) {
            if (!cue.builtin()) out.add(cue);
        }
        return List.copyOf(out);
    }
}
