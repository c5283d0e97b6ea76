/*
 * Accumulates, for one pack id, sound lists per built-in TardisAudioSlot, extra sound lists under
 * free-form cue ids, alias names, volume, pitch, a variant folder with its namespace and an
 * optional display name. register() then builds a TardisSoundPackDef and registers it with
 * TardisSoundPackRegistry. The slot and cue setters share one filtering rule: nulls are dropped,
 * order is kept, and a call with nothing usable removes the entry instead of storing an empty
 * list. cue() sends built-in ids into the same slot map that the named setters use, so a slot set
 * either way is a single entry and the last call wins. Defaults for folder, namespace and name
 * come from the id only at register() time.
 */
package com.garnelia.gallifreyslegacy.api.content;

import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.content.TardisSoundPackDef;
import com.garnelia.gallifreyslegacy.content.TardisSoundPackRegistry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Fluent builder for custom TARDIS sound packs.
 *
 * <pre>{@code
 * TardisSoundPackBuilder.of(rl("my_tardis_sounds"))
 *     .folder("my_tardis_sounds")
 *     .alias("old_alias")
 *     .open(rl("sounds/door/open"))
 *     .close(rl("sounds/door/close"))
 *     .hum(rl("sounds/interior/hum/hum_01"), rl("sounds/interior/hum/hum_02"))
 *     .takeoff(rl("sounds/time/takeoff"))
 *     .land(rl("sounds/time/land"))
 *     .volume(0.2f)
 *     .register();
 * }</pre>
 */
public final class TardisSoundPackBuilder {

    private final ResourceLocation id;
    @Nullable private Component displayName;
    @Nullable private String folder;
    @Nullable private String folderNamespace;
    private float volume = 1.0F;
    private float pitch = 1.0F;
    /**
     * The EnumMap keeps slots in TardisAudioSlot declaration order; a missing key means the pack
     * supplies nothing for that slot.
     */
    private final Map<TardisAudioSlot, List<ResourceLocation>> slotSounds = new EnumMap<>(TardisAudioSlot.class);
    /**
     * Keys are trimmed and lower-cased, and cue() routes any id recognised as a built-in slot to
     * slotSounds, so those ids never land here; insertion order is kept.
     */
    private final Map<String, List<ResourceLocation>> extraCueSounds = new LinkedHashMap<>();
    /**
     * Being a set, adding the same trimmed alias twice keeps one entry, in first-added order.
     */
    private final Set<String> shellAliases = new LinkedHashSet<>();

    private TardisSoundPackBuilder(ResourceLocation id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public static TardisSoundPackBuilder of(ResourceLocation id) {
        return new TardisSoundPackBuilder(id);
    }

    public TardisSoundPackBuilder displayName(Component displayName) {
        // Unlike the door sound builder, this one rejects a null name instead of falling back to
        // the translation key.
        this.displayName = Objects.requireNonNull(displayName, "displayName");
        return this;
    }

    /** Variant folder leaf; defaults to the last path segment of this pack's id. */
    public TardisSoundPackBuilder folder(String folder) {
        this.folder = Objects.requireNonNull(folder, "folder");
        return this;
    }

    /**
     * Namespace that owns the variant folder.
     * Defaults to this pack's id namespace.
     */
    public TardisSoundPackBuilder folderNamespace(String namespace) {
        this.folderNamespace = Objects.requireNonNull(namespace, "namespace");
        return this;
    }

    public TardisSoundPackBuilder volume(float volume) {
        this.volume = volume;
        return this;
    }

    public TardisSoundPackBuilder pitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    /**
     * Pack id that should resolve to this pack (path form only). Blank values are ignored.
     */
    public TardisSoundPackBuilder alias(String leaf) {
        if (leaf != null && !leaf.isBlank()) {
            // Because of trimming, " old " and "old" become the same alias; null, empty or
            // whitespace-only input is skipped without error.
            this.shellAliases.add(leaf.trim());
        }
        return this;
    }

    @Deprecated
    public TardisSoundPackBuilder shellAlias(String leaf) {
        return alias(leaf);
    }

    /** Explicit door open sounds. */
    public TardisSoundPackBuilder open(ResourceLocation... sounds) {
        return slot(TardisAudioSlot.OPEN, sounds);
    }

    public TardisSoundPackBuilder close(ResourceLocation... sounds) {
        return slot(TardisAudioSlot.CLOSE, sounds);
    }

    public TardisSoundPackBuilder locked(ResourceLocation... sounds) {
        return slot(TardisAudioSlot.LOCKED, sounds);
    }

    public TardisSoundPackBuilder lock(ResourceLocation... sounds) {
        return slot(TardisAudioSlot.LOCK, sounds);
    }

    public TardisSoundPackBuilder unlock(ResourceLocation... sounds) {
        return slot(TardisAudioSlot.UNLOCK, sounds);
    }

    public TardisSoundPackBuilder reject(ResourceLocation... sounds) {
        return slot(TardisAudioSlot.REJECT, sounds);
    }

    public TardisSoundPackBuilder takeoff(ResourceLocation... sounds) {
        return slot(TardisAudioSlot.TAKEOFF, sounds);
    }

    public TardisSoundPackBuilder flight(ResourceLocation... sounds) {
        return slot(TardisAudioSlot.FLIGHT, sounds);
    }

    public TardisSoundPackBuilder land(ResourceLocation... sounds) {
        return slot(TardisAudioSlot.LAND, sounds);
    }

    public TardisSoundPackBuilder hum(ResourceLocation... sounds) {
        return slot(TardisAudioSlot.HUM, sounds);
    }

    /** Sets one slot; order is preserved. Pass no non-null sounds to clear the slot. */
    public TardisSoundPackBuilder slot(TardisAudioSlot slot, ResourceLocation... sounds) {
        Objects.requireNonNull(slot, "slot");
        // A null or empty array clears the slot, so open() with no arguments drops any sounds that
        // were set earlier.
        if (sounds == null || sounds.length == 0) {
            slotSounds.remove(slot);
            return this;
        }
        List<ResourceLocation> list = new ArrayList<>(sounds.length);
        for (ResourceLocation sound : sounds) {
            if (sound != null) list.add(sound);
        }
        if (list.isEmpty()) slotSounds.remove(slot);
        else slotSounds.put(slot, List.copyOf(list));
        return this;
    }

    /** Custom cue id → sounds; ids matching a built-in slot are routed to {@link #slot}. */
    public TardisSoundPackBuilder cue(String id, ResourceLocation... sounds) {
        // A null or blank cue id is ignored and leaves every map unchanged.
        if (id == null || id.isBlank()) return this;
        // Normalising first makes " Hum " and "HUM" produce the same key, both for the built-in
        // check and for the extra cue map.
        String key = id.trim().toLowerCase(Locale.ROOT);
        TardisAudioSlot builtin = TardisAudioSlot.byId(key);
        if (builtin != null) {
            return slot(builtin, sounds);
        }
        if (sounds == null || sounds.length == 0) {
            extraCueSounds.remove(key);
            return this;
        }
        List<ResourceLocation> list = new ArrayList<>(sounds.length);
        for (ResourceLocation sound : sounds) {
            if (sound != null) list.add(sound);
        }
        if (list.isEmpty()) extraCueSounds.remove(key);
        else extraCueSounds.put(key, List.copyOf(list));
        return this;
    }

    /** Builds and registers this pack. */
    public ResourceLocation register() {
        String leaf = leaf(id.getPath());
        // For an id path of packs/my_tardis_sounds with no folder set, the folder leaf is
        // my_tardis_sounds and the name key ends in variant.my_tardis_sounds.
        String folderLeaf = folder != null ? folder : leaf;
        String ns = folderNamespace != null ? folderNamespace : id.getNamespace();
        Component name = displayName != null ? displayName
                : Component.translatable("gallifreys_legacy.console.gui.audio.variant." + leaf);
        TardisSoundPackDef def = new TardisSoundPackDef(
                id, name, folderLeaf, ns, slotSounds, shellAliases, volume, pitch, extraCueSounds);
        TardisSoundPackRegistry.register(def);
        return def.id();
    }

    private static String leaf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }
}
