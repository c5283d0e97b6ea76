package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.content.TardisSoundPackBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Registry of TARDIS sound packs, keyed by {@link ResourceLocation}. The mod registers
 * its bundled default; other mods add their own via {@link #register(TardisSoundPackDef)}.
 */
public final class TardisSoundPackRegistry {
    private TardisSoundPackRegistry() {
    }

    private static final Map<ResourceLocation, TardisSoundPackDef> ENTRIES = new LinkedHashMap<>();

    /** shell-family leaf (e.g. {@code factory}) -> owning sound-pack id. */
    private static final Map<String, ResourceLocation> SHELL_ALIASES = new java.util.concurrent.ConcurrentHashMap<>();

    /** Register (or override) a sound pack. Keyed by {@link TardisSoundPackDef#id()}. */
    public static void register(TardisSoundPackDef def) {
        // Replacing an id does not drop aliases the old definition listed. If two packs claim the
        // same alias, the later registration takes it.
        ENTRIES.put(def.id(), def);
        for (String alias : def.shellAliases()) {
            if (alias != null && !alias.isBlank()) {
                SHELL_ALIASES.put(alias.toLowerCase(java.util.Locale.ROOT), def.id());
            }
        }
        // Cleared because the set of packs changes which sound roots the matrix resolves.
        TardisAudioMatrix.clearCache();
        TardisMod.LOGGER.debug("Registered TARDIS sound pack {}", def.id());
    }

    /**
     * The sound pack that owns a shell-family leaf (e.g. {@code factory}), or null.
     */
    @Nullable
    public static ResourceLocation packIdForShellAlias(@Nullable String leaf) {
        return leaf == null || leaf.isBlank() ? null : SHELL_ALIASES.get(leaf.toLowerCase(java.util.Locale.ROOT));
    }

    /** Remove a sound pack; no-op if absent. */
    public static void unregister(ResourceLocation id) {
        TardisSoundPackDef removed = ENTRIES.remove(id);
        if (removed == null) {
            return;
        }
        // Only aliases still mapped to this id are removed. An alias that a later pack took over
        // stays with that pack.
        SHELL_ALIASES.entrySet().removeIf(e -> e.getValue().equals(id));
        TardisAudioMatrix.clearCache();
        TardisMod.LOGGER.debug("Unregistered TARDIS sound pack {}", id);
    }

    public static Optional<TardisSoundPackDef> get(ResourceLocation id) {
        return Optional.ofNullable(ENTRIES.get(id));
    }

    /**
     * Resolve a {@link TardisSoundPackDef} from a persisted choice string, which may be a
     * full {@code namespace:path} id, the bare path of a mod-owned pack, a pack's folder
     * name or its {@link TardisSoundPackDef#choiceKey()}. Null when the choice is unset or
     * no such pack is present.
     */
    @Nullable
    public static TardisSoundPackDef byChoice(@Nullable String choice) {
        if (choice == null || choice.isBlank()) {
            return null;
        }
        // A bare choice like "default" parses to minecraft:default, so it usually reaches the
        // folder and choiceKey checks below.
        ResourceLocation id = ResourceLocation.tryParse(choice);
        if (id != null && ENTRIES.containsKey(id)) {
            return ENTRIES.get(id);
        }
        if (TardisAudioMatrix.isValidFolderId(choice)) {
            // The bare path is tried as a mod-owned id before scanning. The scan returns the first
            // match in registration order.
            ResourceLocation local = TardisMod.id(choice);
            if (ENTRIES.containsKey(local)) {
                return ENTRIES.get(local);
            }
            for (TardisSoundPackDef def : ENTRIES.values()) {
                if (choice.equals(def.folder()) || choice.equals(def.choiceKey())) {
                    return def;
                }
            }
        }
        return null;
    }

    /** All registered sound-pack ids (insertion order). */
    public static Collection<ResourceLocation> ids() {
        return Collections.unmodifiableCollection(ENTRIES.keySet());
    }

    /** All registered sound packs. */
    public static Collection<TardisSoundPackDef> all() {
        return Collections.unmodifiableCollection(ENTRIES.values());
    }

    /**
     * Register the mod's bundled default pack.
     */
    public static void registerDefaults() {
        // The aliases map those shell-family leaves to this pack through packIdForShellAlias.
        TardisSoundPackBuilder.of(TardisMod.id("default"))
                .displayName(Component.translatable("gallifreys_legacy.console.gui.audio.variant.default"))
                .folder("default")
                .alias("police_box")
                .alias("factory")
                .alias("test")
                .register();
    }

}
