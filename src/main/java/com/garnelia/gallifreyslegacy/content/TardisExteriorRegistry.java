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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * The open registry of TARDIS exterior shells. The {@link TardisExteriorDef#factory()}
 * shell is registered by {@link #registerDefaults()} so lookups never fail.
 *
 * <p>On top of that, {@link #discoverBundledExteriors()} scans
 * {@code assets/gallifreys_legacy/geo/exteriors/} and auto-registers each shell found under
 * {@code gallifreys_legacy:exteriors/<name>}. Discovery only ADDS; it never overwrites an
 * already-registered id.
 */
public final class TardisExteriorRegistry {

    private TardisExteriorRegistry() {
    }

    /** Insertion-ordered so {@link #ids()} follows registration order. */
    private static final Map<ResourceLocation, TardisExteriorDef> ENTRIES = new LinkedHashMap<>();

    /** Throttles the "unknown shell" warning to once per id per session. */
    private static final String EXTERIOR_GEO_DIR = "geo/exteriors";
    private static final Set<ResourceLocation> LOGGED_UNKNOWN = ConcurrentHashMap.newKeySet();

    /** Flat geo files with this suffix are door leaves, not shells, and are skipped by discovery. */
    private static final String DOORS_SUFFIX = "_doors";
    /** Flat geo files with this suffix are portal frames, not shells, and are skipped by discovery. */
    private static final String PORTAL_FRAME_SUFFIX = "_portal_frame";
    /**
     * Stripped from flat file names, so "factory.geo.json" becomes "factory".
     */
    private static final String GEO_EXT = ".geo.json";
    /** The folder-form shell marker. */
    private static final String SHELL_FILE = "shell.geo.json";

    /** Registers (or replaces) an exterior under {@code def.id()}. */
    public static void register(TardisExteriorDef def) {
        // Re-registering an id replaces the def but keeps its original position in ids().
        ENTRIES.put(def.id(), def);
        TardisMod.LOGGER.debug("Registered TARDIS exterior {}", def.id());
    }

    /** Removes an exterior by id; no-op if absent. */
    public static void unregister(ResourceLocation id) {
        if (ENTRIES.remove(id) != null) {
            TardisMod.LOGGER.debug("Unregistered TARDIS exterior {}", id);
        }
    }

    /** Exact lookup — may miss if no shell is registered for the id. */
    public static Optional<TardisExteriorDef> get(ResourceLocation id) {
        return Optional.ofNullable(ENTRIES.get(id));
    }

    /**
     * Defensive lookup.
     *
     * <ol>
     *   <li>Exact id hit → it.</li>
     *   <li>Otherwise log a one-shot warning and fall back to the registered {@code factory}
     *       shell, or a fresh {@link TardisExteriorDef#factory()}.</li>
     * </ol>
     */
    public static TardisExteriorDef getOrDefault(ResourceLocation id) {
        TardisExteriorDef def = ENTRIES.get(id);
        if (def != null) return def;
        // Warns only on the first miss for each id; the set is never cleared.
        if (LOGGED_UNKNOWN.add(id)) {
            TardisMod.LOGGER.warn("Unknown TARDIS exterior id {} — falling back to default factory shell.", id);
        }
        TardisExteriorDef fallback = ENTRIES.get(TardisMod.id("exteriors/factory"));
        // Before registerDefaults has run, each miss builds a fresh factory shell.
        return fallback != null ? fallback : TardisExteriorDef.factory();
    }

    /** All registered shell ids (unmodifiable view). */
    public static Collection<ResourceLocation> ids() {
        return Collections.unmodifiableCollection(ENTRIES.keySet());
    }

    /** All registered shells (unmodifiable view). */
    public static Collection<TardisExteriorDef> all() {
        return Collections.unmodifiableCollection(ENTRIES.values());
    }

    /** Registers the factory fallback shell, then the bundled shells found by discovery. */
    public static void registerDefaults() {
        // Factory is registered first, so discovery skips any bundled "factory" geo and keeps this
        // def.
        register(TardisExteriorDef.factory());
        discoverBundledExteriors();
    }

    /**
     * Scans {@code assets/gallifreys_legacy/geo/exteriors/} for exterior models and registers one
     * {@link TardisExteriorDef} per shell, skipping any shell already registered.
     *
     * <ul>
     *   <li><b>folder-form</b> {@code geo/exteriors/<name>/shell.geo.json} → shell id {@code <name>};</li>
     *   <li><b>flat</b> {@code geo/exteriors/<name>.geo.json} → shell id {@code <name>}
     *       (skipping {@code _doors} and {@code _portal_frame} files).</li>
     * </ul>
     */
    public static void discoverBundledExteriors() {
        Path dir;
        try {
            // Catches any Throwable, so discovery failing never stops the defaults from loading.
            dir = ModList.get().getModFileById("gallifreys_legacy").getFile()
                    .findResource("assets", "gallifreys_legacy", "geo", "exteriors");
        } catch (Throwable t) {
            // Mod file access not available — auto-discovery is best-effort; the explicit
            // defaults remain.
            TardisMod.LOGGER.warn("Exterior auto-discovery unavailable ({}); using code-registered defaults only.",
                    t.toString());
            return;
        }
        if (dir == null || !Files.isDirectory(dir)) return;

        List<ResourceLocation> discovered = new ArrayList<>();
        try (Stream<Path> entries = Files.list(dir)) {
            for (java.util.Iterator<Path> it = entries.iterator(); it.hasNext(); ) {
                Path entry = it.next();

                String name;
                // A folder counts only if it holds a regular shell.geo.json file; other folders
                // are skipped.
                if (Files.isDirectory(entry)) {
                    // Folder-form: registered only when it ships a shell marker.
                    if (!Files.isRegularFile(entry.resolve(SHELL_FILE))) continue;
                    name = entry.getFileName().toString();
                } else {
                    String fileName = entry.getFileName().toString();
                    if (!fileName.endsWith(GEO_EXT)) continue;
                    // "factory_doors.geo.json" becomes "factory_doors", which the next check
                    // skips.
                    name = fileName.substring(0, fileName.length() - GEO_EXT.length());
                    if (name.endsWith(DOORS_SUFFIX) || name.endsWith(PORTAL_FRAME_SUFFIX)) continue; // part-of-shell files
                }

                ResourceLocation id = TardisMod.id("exteriors/" + name);
                // Never clobber an already-registered shell (incl. the explicit defaults).
                if (ENTRIES.containsKey(id)) continue;

                // Discovered shells get textures from TardisExteriorAssets and the default
                // door-sound id.
                register(TardisExteriorDef.of(id, prettyName(name)));
                discovered.add(id);
            }
        } catch (Exception e) {
            TardisMod.LOGGER.warn("Failed scanning {} for exteriors: {}", EXTERIOR_GEO_DIR, e.getMessage());
            // Shells registered before the failure stay registered, but the summary below is not
            // logged.
            return;
        }
        if (!discovered.isEmpty()) {
            TardisMod.LOGGER.info("Auto-registered {} TARDIS exterior(s) from bundled geo: {}", discovered.size(), discovered);
        }
    }

    /**
     * A readable display name for a discovered shell: {@code party_platform} →
     * {@code Party Platform}. Each underscore-separated segment gets its first
     * character upper-cased.
     */
    private static Component prettyName(String name) {
        StringBuilder sb = new StringBuilder();
        // Splits only on '_', unlike the door-sound display names, which also split on '-'.
        for (String part : name.split("_")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        // Literal text, not translated. A name made only of underscores is shown unchanged.
        return Component.literal(sb.length() == 0 ? name : sb.toString());
    }
}
