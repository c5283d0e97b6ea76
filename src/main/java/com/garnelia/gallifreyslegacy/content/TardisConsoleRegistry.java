package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.TardisMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * Registry of selectable TARDIS console styles (Geckolib models).
 *
 * {@link #registerDefaults} seeds Hartnell, then {@link #discoverBundled()} auto-registers
 * every exported console under {@code assets/gallifreys_legacy/geo/consoles/<name>/} (one with a
 * {@code console.geo.json} -> {@code gallifreys_legacy:consoles/<name>}). An unknown id
 * falls back to {@link #DEFAULT_ID}.
 */
public final class TardisConsoleRegistry {
    public static final ResourceLocation DEFAULT_ID = TardisMod.id("consoles/hartnell");

    /**
     * Insertion order is kept, so ids() and all() list Hartnell first, then discovered consoles in
     * the order the directory listing yields them.
     */
    private static final Map<ResourceLocation, TardisConsoleDef> ENTRIES = new LinkedHashMap<>();

    private TardisConsoleRegistry() {
    }

    public static void register(TardisConsoleDef def) {
        // A second definition with the same id replaces the first, and its slot in the order stays
        // the same.
        ENTRIES.put(def.id(), def);
        TardisMod.LOGGER.debug("Registered TARDIS console {}", def.id());
    }

    public static Optional<TardisConsoleDef> get(ResourceLocation id) {
        return Optional.ofNullable(ENTRIES.get(id));
    }

    /** Definition for the id, or the default console if the id is unknown. */
    public static TardisConsoleDef getOrDefault(ResourceLocation id) {
        TardisConsoleDef def = id == null ? null : ENTRIES.get(id);
        if (def != null) {
            return def;
        }
        TardisConsoleDef fallback = ENTRIES.get(DEFAULT_ID);
        // This builds a fresh Hartnell when the default is not registered, so the method never
        // returns null, even before registerDefaults.
        return fallback != null ? fallback : TardisConsoleDef.hartnell();
    }

    /** The id if it is registered, otherwise {@link #DEFAULT_ID}. */
    public static ResourceLocation orDefault(ResourceLocation id) {
        return get(id).isPresent() ? id : DEFAULT_ID;
    }

    public static Collection<ResourceLocation> ids() {
        return Collections.unmodifiableCollection(ENTRIES.keySet());
    }

    public static Collection<TardisConsoleDef> all() {
        return Collections.unmodifiableCollection(ENTRIES.values());
    }

    /** Seed built-ins, then auto-discover every bundled console export. */
    public static void registerDefaults() {
        register(TardisConsoleDef.hartnell());
        discoverBundled();
    }

    /**
     * Scan the mod file's {@code assets/gallifreys_legacy/geo/consoles/} for console exports and register
     * each. Any console dir containing a {@code console.geo.json} becomes
     * {@code gallifreys_legacy:consoles/<name>} with a pretty-cased display name (hartnell -> "Hartnell").
     * Skipped if already registered (e.g. seeded by {@link #registerDefaults}).
     */
    public static void discoverBundled() {
        final Path consolesRoot;
        try {
            var mod = ModList.get().getModFileById("gallifreys_legacy");
            consolesRoot = mod.getFile().findResource("assets", "gallifreys_legacy", "geo", "consoles");
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Console auto-discovery unavailable ({}); using Hartnell only.", t.toString());
            return;
        }
        if (consolesRoot == null || !Files.isDirectory(consolesRoot)) {
            return;
        }

        List<ResourceLocation> discovered = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(consolesRoot)) {
            // The cast lets a for-each loop walk the stream while try-with-resources still closes
            // the directory listing.
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                if (Files.isDirectory(dir) && Files.isRegularFile(dir.resolve("console.geo.json"))) {
                    String bare = dir.getFileName().toString();
                    ResourceLocation id = TardisMod.id("consoles/" + bare);
                    // Already-registered ids are skipped so the seeded Hartnell keeps its
                    // translatable name and is not replaced by a literal pretty name.
                    if (ENTRIES.containsKey(id)) {
                        continue;
                    }
                    register(TardisConsoleDef.of(id, prettyName(bare)));
                    discovered.add(id);
                }
            }
        } catch (Exception ex) {
            // Consoles registered before the failure stay registered, and the summary log is
            // skipped.
            TardisMod.LOGGER.warn("Failed scanning geo/consoles: {}", ex.getMessage());
            return;
        }
        if (!discovered.isEmpty()) {
            TardisMod.LOGGER.info("Auto-registered {} TARDIS console(s): {}", discovered.size(), discovered);
        }
    }

    /** hartnell -> "Hartnell"; avon_legacy -> "Avon Legacy". */
    private static Component prettyName(String bare) {
        StringBuilder out = new StringBuilder();
        for (String word : bare.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            // Only the first letter is uppercased and the rest is kept, so "avon_legacy" gives
            // "Avon Legacy".
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // Names made only of underscores produce no words, so the raw directory name is used as
        // the label.
        return Component.literal(out.isEmpty() ? bare : out.toString());
    }
}
