package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A TARDIS sound pack definition.
 *
 * <p>When backed by a sound folder ({@code folder}), its {@link #slotSounds()} map
 * {@link TardisAudioSlot}s to sound ids, with further cues resolved through {@link TardisAudioMatrix}.
 *
 * @param extraCueSounds pack-defined cue ids -> sound ids.
 */
public record TardisSoundPackDef(
        ResourceLocation id,
        Component displayName,
        String folder,
        String folderNamespace,
        Map<TardisAudioSlot, List<ResourceLocation>> slotSounds,
        Set<String> shellAliases,
        float volume,
        float pitch,
        Map<String, List<ResourceLocation>> extraCueSounds) {
    public TardisSoundPackDef {
        // Null or empty maps collapse to shared empty instances. Otherwise the slot map is copied
        // into an EnumMap and wrapped read-only.
        slotSounds = slotSounds == null || slotSounds.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new EnumMap<>(slotSounds));
        shellAliases = shellAliases == null || shellAliases.isEmpty() ? Set.of() : Set.copyOf(shellAliases);
        // Non-positive volume or pitch becomes 1.0.
        if (volume <= 0.0F) {
            volume = 1.0F;
        }
        if (pitch <= 0.0F) {
            pitch = 1.0F;
        }
        if (extraCueSounds == null || extraCueSounds.isEmpty()) {
            extraCueSounds = Map.of();
        } else {
            Map<String, List<ResourceLocation>> copy = new LinkedHashMap<>();
            for (Map.Entry<String, List<ResourceLocation>> e : extraCueSounds.entrySet()) {
                // Entries with a null or blank key or a null list are dropped. List.copyOf also
                // rejects null elements.
                if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) {
                    continue;
                }
                // Keys are trimmed and lowercased to match soundsForCue lookups. If two keys
                // normalize to the same string, the later one wins.
                copy.put(e.getKey().trim().toLowerCase(java.util.Locale.ROOT), List.copyOf(e.getValue()));
            }
            extraCueSounds = Collections.unmodifiableMap(copy);
        }
    }

    /**
     * Stable persisted key for this pack. A mod-owned id ({@code gallifreys_legacy:*})
     * without a {@code /} in its path uses its bare path; any other id uses its full
     * {@code namespace:path} form.
     */
    public String choiceKey() {
        // Examples: gallifreys_legacy:default gives "default", gallifreys_legacy:a/b gives
        // "gallifreys_legacy:a/b", and other:x gives "other:x".
        if (TardisModNs.isOwn(id) && !id.getPath().contains("/")) {
            return id.getPath();
        }
        return id.toString();
    }

    /** Sounds for a slot, or empty when unmapped. */
    public List<ResourceLocation> soundsFor(TardisAudioSlot slot) {
        if (slot == null) {
            return List.of();
        }
        List<ResourceLocation> list = slotSounds.get(slot);
        return list == null ? List.of() : list;
    }

    /** Sounds for any cue id (built-in slot OR pack-defined custom cue), or empty. */
    public List<ResourceLocation> soundsForCue(String cueId) {
        if (cueId == null || cueId.isBlank()) {
            return List.of();
        }
        String key = cueId.trim().toLowerCase(java.util.Locale.ROOT);
        // A built-in slot id takes precedence over a custom cue with the same name.
        TardisAudioSlot builtin = TardisAudioSlot.byId(key);
        if (builtin != null) {
            return soundsFor(builtin);
        }
        List<ResourceLocation> list = extraCueSounds.get(key);
        return list == null ? List.of() : list;
    }

    /**
     * True when this pack supplies a sound for a slot, either through
     * {@link #slotSounds()} or through a cue in its folder known to the {@link TardisAudioMatrix}.
     */
    public boolean provides(TardisAudioSlot slot) {
        if (slot == null) {
            return false;
        }
        if (!soundsFor(slot).isEmpty()) {
            return true;
        }
        return TardisAudioMatrix.hasPackCue(folderNamespace, folder, slot);
    }

    /** True when this pack supplies a sound for any cue id (built-in or custom). */
    public boolean providesCue(String cueId) {
        if (cueId == null || cueId.isBlank()) {
            return false;
        }
        String key = cueId.trim().toLowerCase(java.util.Locale.ROOT);
        TardisAudioSlot builtin = TardisAudioSlot.byId(key);
        if (builtin != null) {
            return provides(builtin);
        }
        if (!soundsForCue(key).isEmpty()) {
            return true;
        }
        return TardisAudioMatrix.hasPackCue(folderNamespace, folder, key);
    }

    /** Namespaced physical event id for a file slot in this folder-backed pack. */
    public ResourceLocation folderEvent(TardisAudioSlot slot) {
        return folderEvent(slot.fileSlot());
    }

    /** Namespaced physical event id for any file slot/cue in this folder-backed pack. */
    public ResourceLocation folderEvent(String cueFile) {
        // Example: namespace ns, folder default and cue takeoff give
        // ns:sound_packs/default/takeoff.
        return ResourceLocation.fromNamespaceAndPath(folderNamespace, "sound_packs/" + folder + "/" + cueFile);
    }

    private static final class TardisModNs {
        private static boolean isOwn(ResourceLocation id) {
            return "gallifreys_legacy".equals(id.getNamespace());
        }
    }
}
