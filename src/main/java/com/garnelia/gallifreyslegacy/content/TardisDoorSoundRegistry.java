package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.TardisMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * The door-SOUND registry — the sonic twin of {@link TardisExteriorRegistry}.
 *
 * <p>The neutral {@link TardisDoorSoundDef#defaults()} set is registered by
 * {@link #registerDefaults()}. A third-party mod attaches its own by calling
 * {@link #register} with a unique id.
 *
 * <p>Engine code resolves a def defensively through {@link #getOrDefault}.
 */
public final class TardisDoorSoundRegistry {

    private TardisDoorSoundRegistry() {
    }

    /** Id of the always-present default set; the namespaced fallback. */
    public static final ResourceLocation DEFAULT_ID = TardisMod.id("default");

    /**
     * Insertion order drives the iteration order of ids() and all().
     */
    private static final Map<ResourceLocation, TardisDoorSoundDef> ENTRIES = new LinkedHashMap<>();
    /** Throttles the "unknown door-sound" warning to once per id per session. */
    private static final Set<ResourceLocation> LOGGED_UNKNOWN = ConcurrentHashMap.newKeySet();

    /** Registers (or replaces) a door-sound set, keyed by its own {@code def.id()}. */
    public static void register(TardisDoorSoundDef def) {
        // The same id replaces the earlier set in place and keeps its original iteration position.
        ENTRIES.put(def.id(), def);
        TardisMod.LOGGER.debug("Registered TARDIS door-sound set {}", def.id());
    }

    /** Removes a set by id; no-op if absent. */
    public static void unregister(ResourceLocation id) {
        if (ENTRIES.remove(id) != null) {
            TardisMod.LOGGER.debug("Unregistered TARDIS door-sound set {}", id);
        }
    }

    /** Exact lookup — may miss if the id was never registered (this registry starts EMPTY). */
    public static Optional<TardisDoorSoundDef> get(ResourceLocation id) {
        return Optional.ofNullable(ENTRIES.get(id));
    }

    /**
     * Defensive lookup (mirrors {@link TardisExteriorRegistry#getOrDefault}).
     *
     * <ol>
     *   <li>Exact id hit → it.</li>
     *   <li>Otherwise log a one-shot warning and fall back to the registered
     *       {@link #DEFAULT_ID} entry, or a fresh {@link TardisDoorSoundDef#defaults()}.</li>
     * </ol>
     */
    public static TardisDoorSoundDef getOrDefault(ResourceLocation id) {
        TardisDoorSoundDef def = ENTRIES.get(id);
        if (def != null) return def;
        // Set.add is true only the first time, so each unknown id warns once and later misses are
        // silent.
        if (LOGGED_UNKNOWN.add(id)) {
            TardisMod.LOGGER.warn("Unknown TARDIS door-sound set {} — falling back to default.", id);
        }
        TardisDoorSoundDef fallback = ENTRIES.get(DEFAULT_ID);
        // Before registerDefaults has run, this returns a freshly built default set on every miss.
        return fallback != null ? fallback : TardisDoorSoundDef.defaults();
    }

    /**
     * The door-sound def that should play for an exterior shell. Priority:
     *
     * <ol>
     *   <li>An explicit {@link TardisExteriorDef#doorSound()} ≠ DEFAULT → that set.</li>
     *   <li>Otherwise <b>sound-pack convention</b> — map the shell to its audio pack
     *       ({@link TardisAudioMatrix#packIdForShell}) and auto-build a cue map from the
     *       pack's own {@code .ogg} files (open/close/locked/lock/unlock/reject).</li>
     *   <li>If neither the pack nor the {@code default} pack has any slot files, fall back to
     *       the default set.</li>
     * </ol>
     *
     * Only slots with existing files get pack cues; open/close/reject otherwise use vanilla
     * sounds and locked/lock/unlock stay silent.
     */
    public static TardisDoorSoundDef forExterior(ResourceLocation exteriorType) {
        TardisExteriorDef exterior = TardisExteriorRegistry.getOrDefault(exteriorType);
        ResourceLocation soundId = exterior.doorSound();
        // Only a non-default id counts as explicit; a shell naming DEFAULT_ID itself also goes
        // through the pack convention.
        if (!DEFAULT_ID.equals(soundId)) {
            // An unknown explicit id resolves to the default set, not to the shell's pack.
            return getOrDefault(soundId); // explicit attunement wins outright
        }
        return conventionForExterior(exterior.id());
    }

    /** Cache of conventional defs per exterior id — each exterior's pack is scanned once, on first use. */
    private static final Map<ResourceLocation, TardisDoorSoundDef> CONVENTION_CACHE = new ConcurrentHashMap<>();

    /** The auto-built cue map for {@code exteriorId} by sound-pack convention. Cached; built on first use. */
    public static TardisDoorSoundDef conventionForExterior(ResourceLocation exteriorId) {
        // Every result is cached, including the default-set fallback for a pack with no slots,
        // until clearConventionCache runs.
        return CONVENTION_CACHE.computeIfAbsent(exteriorId, TardisDoorSoundRegistry::buildConvention);
    }

    /** Drops every cached convention map so the next shell lookup re-scans the {@code sound_packs/} resource tree. */
    public static void clearConventionCache() {
        // Clears only the convention cache; registered sets in ENTRIES stay.
        CONVENTION_CACHE.clear();
    }

    /** Slot files a pack may ship, OGG-only, case-insensitive. */
    private static final Pattern SLOT_FILE =
            Pattern.compile("^(unlock|locked|lock|open|close|reject)\\d*\\.ogg$",
                    Pattern.CASE_INSENSITIVE);

    private static TardisDoorSoundDef buildConvention(ResourceLocation exteriorId) {
        // With no registered pack def, "plugin:a/b" resolves to folder "b" in namespace "plugin",
        // and a bare "b" resolves to folder "b" in this mod's namespace.
        String pack = TardisAudioMatrix.packIdForShell(exteriorId); // may be a bare folder OR "plugin:folder"
        TardisSoundPackDef packDef = TardisSoundPackRegistry.byChoice(pack);
        String folder = packDef != null ? packDef.folder() : bareLeaf(pack);
        String ns = packDef != null ? packDef.folderNamespace() : namespaceOf(pack);
        Set<String> slots = discoverPackSlots(ns, folder);
        // Falls back to the bundled default pack only once. pack is reset so that packEvent names
        // the default pack's events, but volume and pitch below still come from the original
        // packDef.
        if (slots.isEmpty() && !"default".equals(folder)) {
            folder = "default";
            ns = "gallifreys_legacy";
            slots = discoverPackSlots(ns, folder);
            pack = "default";
        }
        // The default set returned here is also what gets cached for this exterior.
        if (slots.isEmpty()) return getOrDefault(DEFAULT_ID); // this pack ships no door audio at all
        // Each slot found becomes a single-member pool, however many numbered files it has.
        // Missing open, close or reject slots fall back to vanilla; missing lock-related slots
        // stay silent.
        List<ResourceLocation> open  = slots.contains("open")   ? List.of(TardisAudioMatrix.packEvent(pack, "open"))   : List.of(TardisDoorSoundDef.VANILLA_OPEN);
        List<ResourceLocation> close = slots.contains("close")  ? List.of(TardisAudioMatrix.packEvent(pack, "close"))  : List.of(TardisDoorSoundDef.VANILLA_CLOSE);
        List<ResourceLocation> lckd  = slots.contains("locked") ? List.of(TardisAudioMatrix.packEvent(pack, "locked")) : List.of();
        List<ResourceLocation> lck   = slots.contains("lock")   ? List.of(TardisAudioMatrix.packEvent(pack, "lock"))   : List.of();
        List<ResourceLocation> unlk  = slots.contains("unlock") ? List.of(TardisAudioMatrix.packEvent(pack, "unlock")) : List.of();
        List<ResourceLocation> rejct = slots.contains("reject") ? List.of(TardisAudioMatrix.packEvent(pack, "reject")) : List.of(TardisDoorSoundDef.VANILLA_REJECT);
        float vol = packDef != null ? packDef.volume() : 1.0f;
        float pit = packDef != null ? packDef.pitch() : 1.0f;
        TardisMod.LOGGER.debug("Sound-pack door cues for exterior {} -> pack {} slots {}", exteriorId, pack, slots);
        // The id always uses this mod's namespace plus the folder. Folder "new_who" gets the
        // literal, untranslated name "New Who Doors".
        return new TardisDoorSoundDef(
                TardisMod.id("sound_packs/" + folder),
                open, close, lckd, lck, unlk, rejct,
                vol, pit,
                Component.literal(prettyLeaf(folder) + " Doors"));
    }

    /**
     * The slot names ({@code open} / {@code close} / …) a pack has {@code .ogg} files for in its
     * source folder, or empty. Scans via the owning mod's file system, falling back to this mod's.
     */
    private static Set<String> discoverPackSlots(String namespace, String packId) {
        // An invalid folder id returns empty before any file-system access.
        if (!TardisAudioMatrix.isValidFolderId(packId)) return Set.of();
        Path dir = null;
        try {
            // An unknown namespace has no mod file, so the lookup falls through to this mod's own
            // assets at the same path.
            if (ModList.get().getModFileById(namespace) != null)
                dir = ModList.get().getModFileById(namespace).getFile()
                        .findResource("assets", namespace, "sounds", "sound_packs", packId);
            // Also covers a mod that exists but does not ship this pack folder.
            if ((dir == null || !Files.isDirectory(dir)) && !"gallifreys_legacy".equals(namespace))
                dir = ModList.get().getModFileById("gallifreys_legacy").getFile()
                        .findResource("assets", "gallifreys_legacy", "sounds", "sound_packs", packId);
        } catch (Throwable ignored) {
            // Catches any Throwable, including mod list access failing, and reports "no slots".
            return Set.of();                    // no mod file system → convention can't discover
        }
        if (dir == null || !Files.isDirectory(dir)) return Set.of();
        Set<String> slots = new HashSet<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (var it = files.iterator(); it.hasNext(); ) {
                Path file = it.next();
                // Subdirectories are ignored; only files directly in the pack folder count.
                if (!Files.isRegularFile(file)) continue;
                Matcher m = SLOT_FILE.matcher(file.getFileName().toString());
                // Matching ignores case and allows trailing digits, so "Open2.OGG" and "open.ogg"
                // both count as the open slot. "lock_1.ogg" matches nothing.
                if (m.matches()) slots.add(m.group(1).toLowerCase(Locale.ROOT));
            }
        } catch (Exception e) {
            // Slots found before the failure are still returned.
            TardisMod.LOGGER.warn("Failed scanning door sounds for pack {}: {}", packId, e.getMessage());
        }
        return slots;
    }

    /** Bare path segment of a (possibly {@code plugin:path}-prefixed) pack id — for source-dir resolution. */
    private static String bareLeaf(String raw) {
        // Null becomes "", and "plugin:a/b" becomes "b".
        if (raw == null) return "";
        String v = raw;
        int colon = v.indexOf(':');
        if (colon >= 0) v = v.substring(colon + 1);
        int slash = v.lastIndexOf('/');
        return slash >= 0 ? v.substring(slash + 1) : v;
    }

    /** Namespace of a {@code namespace:path} pack reference; otherwise this mod's namespace. */
    private static String namespaceOf(String pack) {
        // A reference that tryParse rejects also falls back to this mod's namespace.
        if (pack == null || !pack.contains(":")) return "gallifreys_legacy";
        ResourceLocation rl = ResourceLocation.tryParse(pack);
        return rl != null ? rl.getNamespace() : "gallifreys_legacy";
    }

    /** {@code factory} → {@code Factory}; {@code new_who} → {@code New Who}; {@code deep_core} → {@code Deep Core} — for the def's display name. */
    private static String prettyLeaf(String path) {
        int slash = path.lastIndexOf('/');
        String leaf = slash < 0 ? path : path.substring(slash + 1);
        StringBuilder sb = new StringBuilder();
        // Splits on runs of '_' or '-', so "deep--core" becomes "Deep Core". Only the first letter
        // of each part is upper-cased.
        for (String part : leaf.split("[_\\-]+")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        // A leaf made only of separators, such as "__", is returned unchanged.
        return sb.length() == 0 ? leaf : sb.toString();
    }

    /** All registered set ids (unmodifiable view). */
    public static Collection<ResourceLocation> ids() {
        // The view is live, so later register or unregister calls show through it.
        return Collections.unmodifiableCollection(ENTRIES.keySet());
    }

    /** All registered sets (unmodifiable view). */
    public static Collection<TardisDoorSoundDef> all() {
        return Collections.unmodifiableCollection(ENTRIES.values());
    }

    /** Registers the neutral {@link #DEFAULT_ID} set, then the sound-pack defaults. */
    public static void registerDefaults() {
        // The default set is registered before the sound packs.
        register(TardisDoorSoundDef.defaults());
        TardisSoundPackRegistry.registerDefaults();
    }
}
