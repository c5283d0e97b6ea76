/*
 * Reads TARDIS content definitions (exteriors, interiors, door-sound sets and sound packs) from
 * JSON files in resource folders and registers each one through its builder. It also registers
 * `.nbt` files under `structures/interiors` as interiors, taking them both from resources and from
 * the world's `generated` folder. `reloadDatapack` snapshots the ids recorded by the previous
 * reload and clears the four id sets. It then refreshes dependent caches and loads every namespace
 * in a fixed order, and finally unregisters ids recorded last time but not this time.
 * `scanWorldFolder` adds world-folder interiors afterwards, and both the reload listener and
 * `reloadAll` run it right after a datapack reload.
 */
package com.garnelia.gallifreyslegacy.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.api.content.TardisDoorSoundBuilder;
import com.garnelia.gallifreyslegacy.api.content.TardisExteriorBuilder;
import com.garnelia.gallifreyslegacy.api.content.TardisInteriorBuilder;
import com.garnelia.gallifreyslegacy.api.content.TardisSoundPackBuilder;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceRegistry;
import com.garnelia.gallifreyslegacy.flight.FlightDanceRegistry;
import com.garnelia.gallifreyslegacy.model.TardisConsoleShapes;
import com.garnelia.gallifreyslegacy.model.TardisGeoResources;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.Level;

import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/** Loads TARDIS content from datapacks and world folders. */
public final class TardisContentLoader {
    /**
     * Only static members, so the class is never instantiated.
     */
    private TardisContentLoader() {
    }

    /**
     * Resource folder roots searched in every namespace; a file
     * `<ns>:tardis_exteriors/<path>.json` yields the id `<ns>:<path>`, keeping any subfolders in
     * `<path>`.
     */
    public static final String EXTERIOR_FOLDER = "tardis_exteriors";
    public static final String INTERIOR_FOLDER = "tardis_interiors";
    public static final String DOOR_SOUND_FOLDER = "tardis_door_sounds";
    public static final String SOUND_PACK_FOLDER = "tardis_sound_packs";
    /**
     * Folder under `structures/` whose `.nbt` files become interiors; the same word is kept as the
     * first path segment of those ids, so `structures/interiors/a/b.nbt` gives
     * `<ns>:interiors/a/b`.
     */
    public static final String INTERIOR_STRUCTURE_PREFIX = "interiors";
    public static final String INTERIOR_DEFAULTS_FOLDER = "defaults";

    /**
     * Ids registered during the current reload or world scan, one set per content type.
     * `reloadDatapack` compares them with a snapshot to find stale entries. Every access happens
     * inside one of the two synchronized public methods, which keeps these plain HashSets
     * consistent.
     */
    private static final Set<ResourceLocation> EXTERIOR_RELOAD_IDS = new HashSet<>();
    private static final Set<ResourceLocation> INTERIOR_RELOAD_IDS = new HashSet<>();
    private static final Set<ResourceLocation> DOOR_SOUND_RELOAD_IDS = new HashSet<>();
    private static final Set<ResourceLocation> SOUND_PACK_RELOAD_IDS = new HashSet<>();

    /**
     * The returned listener captures `registries` once and reuses it on every resource reload,
     * first loading datapack content and then, if a server is running, rescanning the world
     * folder.
     */
    public static ResourceManagerReloadListener createReloadListener(HolderLookup.Provider registries) {
        return manager -> {
            reloadDatapack(manager, registries);
            // The datapack reload drops the world-folder interiors, so a running server scans
            // them again, as reloadAll does.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // With no running server there is no world folder to read, so only datapack content is
            // loaded.
            if (server != null) scanWorldFolder(server);
        };
    }

    /**
     * Loads all four content types, then unregisters what vanished since the previous call. Ids
     * that fail to load this time are missing from the new sets, so an entry registered last time
     * is removed rather than kept in its old form.
     */
    public static synchronized void reloadDatapack(ResourceManager manager, HolderLookup.Provider registries) {
        // The snapshots must be taken before `clearReloadEntries`, otherwise stale detection would
        // always find nothing.
        Set<ResourceLocation> previousExteriors = new HashSet<>(EXTERIOR_RELOAD_IDS);
        Set<ResourceLocation> previousInteriors = new HashSet<>(INTERIOR_RELOAD_IDS);
        Set<ResourceLocation> previousDoorSounds = new HashSet<>(DOOR_SOUND_RELOAD_IDS);
        Set<ResourceLocation> previousSoundPacks = new HashSet<>(SOUND_PACK_RELOAD_IDS);

        clearReloadEntries();
        // Refresh geo resources when the datapack reloads.
        TardisGeoResources.setServerResourceManager(manager);
        TardisGeoResources.notifyResourcesChanged();
        // These refreshes run once per reload, before any namespace is loaded.
        TardisDoorSoundRegistry.clearConventionCache();
        TardisAudioMatrix.clearCache();
        ControlSequenceRegistry.reload(manager);
        FlightDanceRegistry.reload(manager);
        TardisConsoleShapes.reload(manager);

        // Copying into a LinkedHashSet keeps the manager's namespace order for the loop.
        Set<String> namespaces = new LinkedHashSet<>(manager.getNamespaces());
        for (String ns : namespaces) {
            // Sound packs before door sets, exteriors, and interiors.
            loadSoundPacksForNamespace(ns, manager, registries);
            loadDoorSoundsForNamespace(ns, manager, registries);
            loadExteriorsForNamespace(ns, manager, registries);
            loadInteriorsForNamespace(ns, manager, registries);
            // The structure pass runs after JSON interiors of the same namespace, so a JSON file
            // defining the same id has already been recorded and wins.
            loadInteriorStructuresForNamespace(ns, manager, previousInteriors);
        }

        // Set difference: previous `{a, b}` and current `{b, c}` leave `{a}`, and only `a` is
        // unregistered.
        previousExteriors.removeAll(EXTERIOR_RELOAD_IDS);
        previousInteriors.removeAll(INTERIOR_RELOAD_IDS);
        previousDoorSounds.removeAll(DOOR_SOUND_RELOAD_IDS);
        previousSoundPacks.removeAll(SOUND_PACK_RELOAD_IDS);

        // Unregistering comes after all loading, so nothing re-registered in this pass is removed.
        previousExteriors.forEach(TardisExteriorRegistry::unregister);
        previousInteriors.forEach(TardisInteriorRegistry::unregister);
        previousDoorSounds.forEach(TardisDoorSoundRegistry::unregister);
        previousSoundPacks.forEach(TardisSoundPackRegistry::unregister);

        TardisMod.LOGGER.info(
                "Datapack reload registered {} exterior + {} interior + {} door-sound + {} sound-pack TARDIS definitions (removed {} / {} / {} / {} stale)",
                EXTERIOR_RELOAD_IDS.size(),
                INTERIOR_RELOAD_IDS.size(),
                DOOR_SOUND_RELOAD_IDS.size(),
                SOUND_PACK_RELOAD_IDS.size(),
                previousExteriors.size(),
                previousInteriors.size(),
                previousDoorSounds.size(),
                previousSoundPacks.size());
    }

    /**
     * Scans {@code <world>/generated/<namespace>/structures/interiors/} for NBT files and
     * auto-registers them as interiors whose id is {@code <namespace>:interiors/<path>}.
     * Idempotent — existing registrations are left untouched.
     */
    public static synchronized int scanWorldFolder(MinecraftServer server) {
        // A null root means the reflective lookup failed; the scan then registers nothing and
        // returns 0.
        Path generated = worldGeneratedRoot(server);
        if (generated == null || !Files.isDirectory(generated)) return 0;

        int discovered = 0;
        try (Stream<Path> namespaceDirs = Files.list(generated)) {
            // The cast lets a for-each loop run over the stream while try-with-resources still
            // closes the directory listing.
            for (Path nsDir : (Iterable<Path>) namespaceDirs::iterator) {
                if (!Files.isDirectory(nsDir)) continue;
                String namespace = nsDir.getFileName().toString();
                Path interiorRoot = nsDir.resolve("structures").resolve(INTERIOR_STRUCTURE_PREFIX);
                if (!Files.isDirectory(interiorRoot)) continue;
                // Only namespace folders that contain `structures/interiors` are walked; the count
                // adds up newly registered interiors across namespaces.
                discovered += scanNbtTree(namespace, interiorRoot);
            }
        } catch (IOException e) {
            // A listing failure ends the scan early, but interiors already registered stay
            // registered and are counted in the return value.
            TardisMod.LOGGER.warn("Failed to scan world-generated structure folder {}: {}",
                    generated, e.getMessage());
        }
        if (discovered > 0) {
            TardisMod.LOGGER.info("Auto-registered {} TARDIS interior(s) from world-generated structure folder",
                    discovered);
        }
        return discovered;
    }

    /** Re-scans datapack + world folders. */
    public static void reloadAll(MinecraftServer server) {
        // Datapack first, then world folder, so world interiors dropped as stale are registered
        // again straight away.
        reloadDatapack(server.getResourceManager(), server.registryAccess());
        scanWorldFolder(server);
    }

    private static void clearReloadEntries() {
        EXTERIOR_RELOAD_IDS.clear();
        INTERIOR_RELOAD_IDS.clear();
        DOOR_SOUND_RELOAD_IDS.clear();
        SOUND_PACK_RELOAD_IDS.clear();
    }

    /**
     * `listResources` is filtered to this namespace and to `.json` files. Missing keys leave the
     * builder's defaults in place. Any exception, such as bad JSON, a non-object root or an
     * invalid location string, skips only this file, which is then not recorded.
     */
    private static void loadExteriorsForNamespace(String namespace, ResourceManager manager, HolderLookup.Provider registries) {
        Map<ResourceLocation, Resource> found = manager.listResources(EXTERIOR_FOLDER,
                loc -> loc.getNamespace().equals(namespace) && loc.getPath().endsWith(".json"));
        for (var entry : found.entrySet()) {
            ResourceLocation file = entry.getKey();
            // `mymod:tardis_exteriors/police_box.json` becomes `mymod:police_box`.
            ResourceLocation id = stripFolderAndExt(file, EXTERIOR_FOLDER + "/", ".json");
            try (BufferedReader reader = entry.getValue().openAsReader()) {
                JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                var builder = TardisExteriorBuilder.of(id);
                if (obj.has("geo")) builder.geo(ResourceLocation.parse(obj.get("geo").getAsString()));
                if (obj.has("texture")) builder.texture(ResourceLocation.parse(obj.get("texture").getAsString()));
                if (obj.has("doors_texture")) builder.doorsTexture(ResourceLocation.parse(obj.get("doors_texture").getAsString()));
                if (obj.has("frame_texture")) builder.frameTexture(ResourceLocation.parse(obj.get("frame_texture").getAsString()));
                if (obj.has("animation")) builder.animation(ResourceLocation.parse(obj.get("animation").getAsString()));
                if (obj.has("door_sound")) builder.doorSound(ResourceLocation.parse(obj.get("door_sound").getAsString()));
                Component name = readDisplayName(obj, registries);
                if (name != null) builder.displayName(name);
                builder.register();
                // Recorded only after `register` returns, so a throwing registration does not
                // count as loaded.
                EXTERIOR_RELOAD_IDS.add(id);
            } catch (Exception e) {
                TardisMod.LOGGER.warn("Failed to load TARDIS exterior {}: {}", file, e.getMessage());
            }
        }
    }

    /**
     * Same flow as exteriors; the JSON may set only a structure location and a display name.
     */
    private static void loadInteriorsForNamespace(String namespace, ResourceManager manager, HolderLookup.Provider registries) {
        Map<ResourceLocation, Resource> found = manager.listResources(INTERIOR_FOLDER,
                loc -> loc.getNamespace().equals(namespace) && loc.getPath().endsWith(".json"));
        for (var entry : found.entrySet()) {
            ResourceLocation file = entry.getKey();
            ResourceLocation id = stripFolderAndExt(file, INTERIOR_FOLDER + "/", ".json");
            try (BufferedReader reader = entry.getValue().openAsReader()) {
                JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                var builder = TardisInteriorBuilder.of(id);
                if (obj.has("structure")) builder.structure(ResourceLocation.parse(obj.get("structure").getAsString()));
                Component name = readDisplayName(obj, registries);
                if (name != null) builder.displayName(name);
                builder.register();
                INTERIOR_RELOAD_IDS.add(id);
            } catch (Exception e) {
                TardisMod.LOGGER.warn("Failed to load TARDIS interior {}: {}", file, e.getMessage());
            }
        }
    }

    /**
     * Each of the six cues may be a string or an array of strings. An absent key or an unsupported
     * value type leaves that cue untouched on the builder, while an explicit null or blank string
     * passes an empty array.
     */
    private static void loadDoorSoundsForNamespace(String namespace, ResourceManager manager, HolderLookup.Provider registries) {
        Map<ResourceLocation, Resource> found = manager.listResources(DOOR_SOUND_FOLDER,
                loc -> loc.getNamespace().equals(namespace) && loc.getPath().endsWith(".json"));
        for (var entry : found.entrySet()) {
            ResourceLocation file = entry.getKey();
            ResourceLocation id = stripFolderAndExt(file, DOOR_SOUND_FOLDER + "/", ".json");
            try (BufferedReader reader = entry.getValue().openAsReader()) {
                JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                var builder = TardisDoorSoundBuilder.of(id);
                ResourceLocation[] open = parseSoundList(obj, "open");
                if (open != null) builder.open(open);
                ResourceLocation[] close = parseSoundList(obj, "close");
                if (close != null) builder.close(close);
                ResourceLocation[] locked = parseSoundList(obj, "locked");
                if (locked != null) builder.locked(locked);
                ResourceLocation[] lock = parseSoundList(obj, "lock");
                if (lock != null) builder.lock(lock);
                ResourceLocation[] unlock = parseSoundList(obj, "unlock");
                if (unlock != null) builder.unlock(unlock);
                ResourceLocation[] reject = parseSoundList(obj, "reject");
                if (reject != null) builder.reject(reject);
                // A volume or pitch Gson cannot read as a float throws, which skips the whole
                // file.
                if (obj.has("volume")) builder.volume(obj.get("volume").getAsFloat());
                if (obj.has("pitch")) builder.pitch(obj.get("pitch").getAsFloat());
                Component name = readDisplayName(obj, registries);
                if (name != null) builder.displayName(name);
                builder.register();
                DOOR_SOUND_RELOAD_IDS.add(id);
            } catch (Exception e) {
                TardisMod.LOGGER.warn("Failed to load TARDIS door-sound set {}: {}", file, e.getMessage());
            }
        }
    }

    /**
     * Sound packs have named slots, a free-form `cues` object, alias lists, optional folder
     * settings and a name.
     */
    private static void loadSoundPacksForNamespace(String namespace, ResourceManager manager, HolderLookup.Provider registries) {
        Map<ResourceLocation, Resource> found = manager.listResources(SOUND_PACK_FOLDER,
                loc -> loc.getNamespace().equals(namespace) && loc.getPath().endsWith(".json"));
        for (var entry : found.entrySet()) {
            ResourceLocation file = entry.getKey();
            ResourceLocation id = stripFolderAndExt(file, SOUND_PACK_FOLDER + "/", ".json");
            try (BufferedReader reader = entry.getValue().openAsReader()) {
                JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                var builder = TardisSoundPackBuilder.of(id);
                if (obj.has("folder")) builder.folder(obj.get("folder").getAsString());
                if (obj.has("folder_namespace")) builder.folderNamespace(obj.get("folder_namespace").getAsString());
                // `aliases` and `shell_aliases` both feed the same `alias` call; a non-array value
                // for either key is ignored.
                if (obj.has("aliases") && obj.get("aliases").isJsonArray()) {
                    for (JsonElement el : obj.getAsJsonArray("aliases")) {
                        builder.alias(el.getAsString());
                    }
                }
                if (obj.has("shell_aliases") && obj.get("shell_aliases").isJsonArray()) {
                    for (JsonElement el : obj.getAsJsonArray("shell_aliases")) {
                        builder.alias(el.getAsString());
                    }
                }
                if (obj.has("volume")) builder.volume(obj.get("volume").getAsFloat());
                if (obj.has("pitch")) builder.pitch(obj.get("pitch").getAsFloat());
                // Fixed slot keys are applied before the free-form `cues` object below.
                applyPackCue(builder, obj, "open", TardisAudioSlot.OPEN);
                applyPackCue(builder, obj, "close", TardisAudioSlot.CLOSE);
                applyPackCue(builder, obj, "locked", TardisAudioSlot.LOCKED);
                applyPackCue(builder, obj, "lock", TardisAudioSlot.LOCK);
                applyPackCue(builder, obj, "unlock", TardisAudioSlot.UNLOCK);
                applyPackCue(builder, obj, "reject", TardisAudioSlot.REJECT);
                applyPackCue(builder, obj, "takeoff", TardisAudioSlot.TAKEOFF);
                applyPackCue(builder, obj, "flight", TardisAudioSlot.FLIGHT);
                applyPackCue(builder, obj, "land", TardisAudioSlot.LAND);
                applyPackCue(builder, obj, "hum", TardisAudioSlot.HUM);
                // Each `cues` entry maps any cue id to a string or array; entries whose value is
                // an object give null from the parser and are dropped.
                if (obj.has("cues") && obj.get("cues").isJsonObject()) {
                    JsonObject cues = obj.getAsJsonObject("cues");
                    for (Map.Entry<String, JsonElement> cueEntry : cues.entrySet()) {
                        String cueId = cueEntry.getKey();
                        ResourceLocation[] sounds = parseSoundListElement(cueEntry.getValue());
                        if (sounds != null) {
                            builder.cue(cueId, sounds);
                        }
                    }
                }
                Component name = readDisplayName(obj, registries);
                // A plain `name` string is the fallback only when `display_name` is absent or
                // failed to parse, since `readDisplayName` returns null in both cases.
                if (name == null && obj.has("name")) {
                    name = Component.literal(obj.get("name").getAsString());
                }
                if (name != null) builder.displayName(name);
                builder.register();
                SOUND_PACK_RELOAD_IDS.add(id);
            } catch (Exception e) {
                TardisMod.LOGGER.warn("Failed to load TARDIS sound pack {}: {}", file, e.getMessage());
            }
        }
    }

    /**
     * Leaves the slot unset when the key is absent or its value type is unsupported.
     */
    private static void applyPackCue(TardisSoundPackBuilder builder, JsonObject obj, String key, TardisAudioSlot slot) {
        ResourceLocation[] sounds = parseSoundList(obj, key);
        if (sounds != null) builder.slot(slot, sounds);
    }

    /**
     * Returns null only for a missing key or an unsupported value type; a present JSON null gives
     * an empty array.
     */
    private static @Nullable ResourceLocation[] parseSoundList(JsonObject obj, String key) {
        if (!obj.has(key)) return null;
        return parseSoundListElement(obj.get(key));
    }

    /**
     * JSON null or a blank string gives an empty array, a string gives one entry, and an array
     * gives every non-blank entry, so `["a:x", "", "b:y"]` yields `[a:x, b:y]`. Objects return
     * null. An array item that is not a primitive makes `getAsString` throw, failing the calling
     * file.
     */
    private static @Nullable ResourceLocation[] parseSoundListElement(JsonElement el) {
        if (el == null || el.isJsonNull()) return new ResourceLocation[0];
        if (el.isJsonPrimitive()) {
            String raw = el.getAsString();
            if (raw == null || raw.isBlank()) return new ResourceLocation[0];
            return new ResourceLocation[]{ResourceLocation.parse(raw)};
        }
        if (el.isJsonArray()) {
            ArrayList<ResourceLocation> list = new ArrayList<>();
            for (JsonElement item : el.getAsJsonArray()) {
                String raw = item.getAsString();
                if (raw == null || raw.isBlank()) continue;
                list.add(ResourceLocation.parse(raw));
            }
            return list.toArray(ResourceLocation[]::new);
        }
        return null;
    }

    private static @Nullable ResourceLocation parseOptionalSound(String raw) {
        return raw == null || raw.isBlank() ? null : ResourceLocation.parse(raw);
    }

    /**
     * Registers each `.nbt` structure in this namespace as an interior whose structure location
     * equals its id, unless it is already handled.
     */
    private static void loadInteriorStructuresForNamespace(String namespace, ResourceManager manager,
            Set<ResourceLocation> previousInteriors) {
        String prefix = "structures/" + INTERIOR_STRUCTURE_PREFIX + "/";
        Map<ResourceLocation, Resource> found = manager.listResources(
                "structures/" + INTERIOR_STRUCTURE_PREFIX,
                loc -> loc.getNamespace().equals(namespace) && loc.getPath().endsWith(".nbt"));
        for (ResourceLocation file : found.keySet()) {
            // `mymod:structures/interiors/coral/main.nbt` gives the relative path `coral/main`,
            // because `listResources` only returns paths under that folder, so the prefix cut
            // removes exactly it.
            String relative = file.getPath().substring(prefix.length(), file.getPath().length() - ".nbt".length());
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, INTERIOR_STRUCTURE_PREFIX + "/" + relative);
            // Ids already in the registry are skipped, except ones still present from the previous
            // reload: those are registered again and recorded, so they are not treated as stale.
            if (INTERIOR_RELOAD_IDS.contains(id)
                    || (TardisInteriorRegistry.get(id).isPresent() && !previousInteriors.contains(id))) continue;
            // Builds the same location as `id`; the interior points at the structure of the same
            // name.
            ResourceLocation structureId = ResourceLocation.fromNamespaceAndPath(
                    namespace, INTERIOR_STRUCTURE_PREFIX + "/" + relative);
            TardisInteriorBuilder.of(id).structure(structureId).register();
            INTERIOR_RELOAD_IDS.add(id);
            TardisMod.LOGGER.info("Auto-registered TARDIS interior {} from {}", id, file);
        }
    }

    /**
     * Walks the folder recursively and registers every `.nbt` file not yet in the interior
     * registry, returning how many were added.
     */
    private static int scanNbtTree(String namespace, Path interiorRoot) {
        int count = 0;
        try (Stream<Path> walk = Files.walk(interiorRoot)) {
            for (Path file : (Iterable<Path>) walk::iterator) {
                if (!Files.isRegularFile(file)) continue;
                String name = file.getFileName().toString();
                if (!name.endsWith(".nbt")) continue;
                Path relative = interiorRoot.relativize(file);
                // Backslash separators from the file system become `/` so nested folders map to
                // resource paths.
                String path = relative.toString().replace('\\', '/');
                path = path.substring(0, path.length() - ".nbt".length());
                // `tryBuild` returns null for paths that break resource location rules, for
                // example file names with uppercase letters or spaces.
                ResourceLocation id = ResourceLocation.tryBuild(namespace, INTERIOR_STRUCTURE_PREFIX + "/" + path);
                if (id == null) {
                    TardisMod.LOGGER.warn("Skipping world file {} with an invalid interior id", file);
                    continue;
                }
                // Unlike the datapack pass, any existing registration wins here, so datapack and
                // JSON interiors keep precedence over world files.
                if (TardisInteriorRegistry.get(id).isPresent()) continue;
                TardisInteriorBuilder.of(id).structure(id).register();
                // Recording the id puts it in the next `reloadDatapack` snapshot; if the datapack
                // does not provide it, it is unregistered as stale and then added back by the
                // following world scan.
                INTERIOR_RELOAD_IDS.add(id);
                TardisMod.LOGGER.info("Auto-registered TARDIS interior {} from world file {}", id, file);
                count++;
            }
        } catch (IOException e) {
            // A failed walk keeps the count of files already registered before the error.
            TardisMod.LOGGER.warn("Could not walk {} for NBT auto-discovery: {}", interiorRoot, e.getMessage());
        }
        return count;
    }

    /**
     * Reads the server's private `storageSource` field by reflection and asks it for the overworld
     * dimension path, then resolves `generated` beneath it. Any throwable, such as a missing field
     * or method, yields null and is logged only at debug level.
     */
    private static @Nullable Path worldGeneratedRoot(MinecraftServer server) {
        try {
            Field f = MinecraftServer.class.getDeclaredField("storageSource");
            f.setAccessible(true);
            Object storage = f.get(server);
            Method m = storage.getClass().getMethod("getDimensionPath", ResourceKey.class);
            Path overworld = (Path) m.invoke(storage, Level.OVERWORLD);
            return overworld.resolve("generated");
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Could not resolve world generated/ root: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Each part is removed only if present, so `ns:other/x.txt` with prefix `tardis_exteriors/`
     * and suffix `.json` comes back unchanged.
     */
    private static ResourceLocation stripFolderAndExt(ResourceLocation file, String prefix, String suffix) {
        String path = file.getPath();
        if (path.startsWith(prefix)) path = path.substring(prefix.length());
        if (path.endsWith(suffix)) path = path.substring(0, path.length() - suffix.length());
        return ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
    }

    /**
     * Parses `display_name` with the vanilla text-component codec in a registry-aware JSON
     * context. A parse error is logged and turned into null, so a bad name never fails the rest of
     * the file.
     */
    private static @Nullable Component readDisplayName(JsonObject obj, HolderLookup.Provider registries) {
        if (!obj.has("display_name")) return null;
        try {
            return ComponentSerialization.CODEC.parse(
                    registries.createSerializationContext(JsonOps.INSTANCE),
                    obj.get("display_name")).getOrThrow();
        } catch (Exception e) {
            TardisMod.LOGGER.warn("Invalid display_name in TARDIS content JSON: {}", e.getMessage());
            return null;
        }
    }
}
