/*
 * Keeps the console input sequences in one map keyed by id, seeded with built-in defaults and
 * overlaid by JSON files from resources. reload resets the map to the defaults, then parses each
 * JSON under the folder into a recipe that replaces any entry with the same id. Lookups seed the
 * defaults lazily if the map is empty. Once DatapackCatalogs reports sequences ready, its entries
 * win over the local ones, unless the catalog entry defines no controls while the local one does;
 * all() lists catalog ids first, then adds local ids not yet present.
 */
package com.garnelia.gallifreyslegacy.console.physical;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.registry.DatapackCatalogs;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * Console input sequences. Built-in defaults are installed first; datapacks add JSONs in the
 * {@code tardis_console_sequences} folder.
 */
public final class ControlSequenceRegistry {
    /**
     * Resource folder scanned by reload; it is also stripped from the front of each file path to
     * form the recipe id.
     */
    public static final String FOLDER = "tardis_console_sequences";

    /**
     * Insertion-ordered, so all() returns the defaults in the order installDefaults puts them,
     * followed by ids that only JSON files add; static and shared by every caller with no locking.
     */
    private static final Map<ResourceLocation, ControlSequenceRecipe> RECIPES = new LinkedHashMap<>();

    private ControlSequenceRegistry() {
    }

    public static Collection<ControlSequenceRecipe> all() {
        if (RECIPES.isEmpty()) {
            installDefaults();
        }
        if (!DatapackCatalogs.sequencesReady()) {
            return List.copyOf(RECIPES.values());
        }
        // Catalog ids are resolved first so their order leads; local entries are then added only
        // for ids the catalog did not already fill, via putIfAbsent.
        Map<ResourceLocation, ControlSequenceRecipe> merged = new LinkedHashMap<>();
        for (ResourceLocation id : DatapackCatalogs.sequenceIds()) {
            ControlSequenceRecipe recipe = resolve(id);
            if (recipe != null) {
                // Keyed by the recipe's own id rather than the catalog id that produced it.
                merged.put(recipe.id(), recipe);
            }
        }
        for (Map.Entry<ResourceLocation, ControlSequenceRecipe> entry : RECIPES.entrySet()) {
            merged.putIfAbsent(entry.getKey(), entry.getValue());
        }
        return merged.isEmpty() ? List.copyOf(RECIPES.values()) : List.copyOf(merged.values());
    }

    @Nullable
    public static ControlSequenceRecipe get(ResourceLocation id) {
        return resolve(id);
    }

    /**
     * Chooses between the local entry and the catalog entry; for example, a catalog version of
     * programmed_demat with empty steps, starters and csr_pool yields the built-in seven-step
     * version, while a catalog version with any controls replaces it.
     */
    @Nullable
    private static ControlSequenceRecipe resolve(ResourceLocation id) {
        if (RECIPES.isEmpty()) {
            installDefaults();
        }
        ControlSequenceRecipe parsed = RECIPES.get(id);
        ControlSequenceRecipe packed = DatapackCatalogs.sequencesReady() ? DatapackCatalogs.sequence(id) : null;
        if (packed == null) {
            return parsed;
        }
        if (!hasControls(packed) && parsed != null && hasControls(parsed)) {
            return parsed;
        }
        return packed;
    }

    /**
     * Any one non-empty list among steps, starters and csr pool counts, so the empty "doors"-style
     * defaults have no controls and never shadow a catalog entry.
     */
    private static boolean hasControls(ControlSequenceRecipe recipe) {
        return !recipe.steps().isEmpty() || !recipe.starters().isEmpty() || !recipe.csrPool().isEmpty();
    }

    @Nullable
    public static ControlSequenceRecipe get(String id) {
        // A null or blank id and "NONE" in any letter case all mean no sequence.
        if (id == null || id.isBlank() || "NONE".equalsIgnoreCase(id)) {
            return null;
        }
        // Bare ids get the mod namespace and are lowercased, e.g. "Refuel" becomes
        // gallifreys_legacy:refuel; ids with a colon pass unchanged, so tryParse may reject them
        // and the result is null.
        ResourceLocation rl = ResourceLocation.tryParse(id.contains(":") ? id : "gallifreys_legacy:" + id.toLowerCase(Locale.ROOT));
        return rl == null ? null : get(rl);
    }

    public static void reload(ResourceManager manager) {
        // Resetting first means a pack file removed since the last reload no longer leaves its
        // recipe behind.
        installDefaults();
        Map<ResourceLocation, Resource> found = manager.listResources(FOLDER,
                loc -> loc.getPath().endsWith(".json"));
        int loaded = 0;
        for (Map.Entry<ResourceLocation, Resource> entry : found.entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.getPath();
            String prefix = FOLDER + "/";
            if (path.startsWith(prefix)) {
                path = path.substring(prefix.length());
            }
            if (path.endsWith(".json")) {
                path = path.substring(0, path.length() - 5);
            }
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
            // A file that fails to read or parse is logged and skipped, so the default for that
            // id, if any, stays in place.
            try (BufferedReader reader = entry.getValue().openAsReader()) {
                JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                ControlSequenceRecipe recipe = parse(id, obj);
                RECIPES.put(id, recipe);
                loaded++;
            } catch (Exception e) {
                TardisMod.LOGGER.warn("Failed to load console sequence {}: {}", file, e.getMessage());
            }
        }
        // The first count is every entry including defaults; the second counts only the JSON files
        // that parsed.
        TardisMod.LOGGER.info("Loaded {} TARDIS console sequences ({} datapack overlays)",
                RECIPES.size(), loaded);
    }

    /**
     * Clears everything first, so calling it outside reload drops any loaded JSON overlays. The
     * three takeoff recipes share six steps and differ only in the first step and starter;
     * "on"/"off" are the step's require values.
     */
    public static void installDefaults() {
        RECIPES.clear();

        put(recipe("programmed_demat", false, "takeoff", List.of(ConsoleControlId.NAVCOM),
                step(ConsoleControlId.NAVCOM),
                step(ConsoleControlId.LOCK, "on"),
                step(ConsoleControlId.HELMIC),
                step(ConsoleControlId.THROTTLE),
                step(ConsoleControlId.DEMAT_CIRCUIT, "on"),
                step(ConsoleControlId.LOCKING_DOWN, "off"),
                step(ConsoleControlId.HANDBRAKE, "off")));

        put(recipe("random_demat", false, "takeoff", List.of(ConsoleControlId.ZIGZAG),
                step(ConsoleControlId.ZIGZAG),
                step(ConsoleControlId.LOCK, "on"),
                step(ConsoleControlId.HELMIC),
                step(ConsoleControlId.THROTTLE),
                step(ConsoleControlId.DEMAT_CIRCUIT, "on"),
                step(ConsoleControlId.LOCKING_DOWN, "off"),
                step(ConsoleControlId.HANDBRAKE, "off")));

        put(recipe("telepathic_demat", false, "takeoff", List.of(ConsoleControlId.TELEPATHIC),
                step(ConsoleControlId.TELEPATHIC),
                step(ConsoleControlId.LOCK, "on"),
                step(ConsoleControlId.HELMIC),
                step(ConsoleControlId.THROTTLE),
                step(ConsoleControlId.DEMAT_CIRCUIT, "on"),
                step(ConsoleControlId.LOCKING_DOWN, "off"),
                step(ConsoleControlId.HANDBRAKE, "off")));

        put(recipe("materialise", true, "land", List.of(ConsoleControlId.MATERIALISE),
                step(ConsoleControlId.MATERIALISE),
                step(ConsoleControlId.HELMIC),
                step(ConsoleControlId.DEMAT_CIRCUIT, "on"),
                step(ConsoleControlId.HANDBRAKE, "on")));

        put(recipe("fast_return", false, "fast_return", List.of(ConsoleControlId.FAST_RETURN),
                step(ConsoleControlId.RECALL),
                step(ConsoleControlId.FAST_RETURN)));

        put(recipe("refuel", false, "refuel", List.of(ConsoleControlId.REFUELER),
                step(ConsoleControlId.HANDBRAKE, "on"),
                step(ConsoleControlId.REFUELER)));

        put(recipe("power_up", false, "power_up", List.of(ConsoleControlId.MASTER_POWER),
                step(ConsoleControlId.MASTER_POWER, "on"),
                step(ConsoleControlId.TRANSLATOR, "on")));

        put(recipe("power_down", false, "power_down", List.of(ConsoleControlId.MASTER_POWER),
                step(ConsoleControlId.HANDBRAKE, "on"),
                step(ConsoleControlId.DEMAT_CIRCUIT, "off"),
                step(ConsoleControlId.LOCKING_DOWN, "on"),
                step(ConsoleControlId.TRANSLATOR, "off"),
                step(ConsoleControlId.MASTER_POWER, "off")));

        // These defaults carry only an id, complete "none" and no controls.
        put(recipe("doors", false, "none", List.of()));
        put(recipe("lock", false, "none", List.of()));
        put(recipe("chameleon", false, "none", List.of()));
        put(recipe("alarms", false, "none", List.of()));
        put(recipe("physlock", false, "none", List.of()));
        put(recipe("antigrav", false, "none", List.of()));
        put(recipe("vortex", false, "none", List.of()));
        put(recipe("shields", false, "none", List.of()));
        put(recipe("hads", false, "none", List.of()));
        put(recipe("cloak", false, "none", List.of()));
        put(recipe("adventure", false, "none", List.of()));
        put(recipe("sample", false, "none", List.of()));
        put(recipe("emergency", true, "emergency", List.of(ConsoleControlId.EMERGENCY),
                step(ConsoleControlId.EMERGENCY),
                step(ConsoleControlId.HANDBRAKE, "on")));
        put(recipe("upgrade", false, "none", List.of()));
        put(recipe("translator", false, "none", List.of()));

        // A flight-only pool of controls with no starters or steps, complete "none" and in_flight
        // true.
        put(csr("flight_events",
                ConsoleControlId.HELMIC,
                ConsoleControlId.THROTTLE,
                ConsoleControlId.DIRECTION,
                ConsoleControlId.ZIGZAG,
                ConsoleControlId.STABILISERS,
                ConsoleControlId.LOCKING_DOWN));
    }

    /**
     * Missing keys fall back to complete "none", in_flight false and empty lists. Steps may be
     * plain control names or objects with "control" and an optional "require" (default "");
     * unknown names are dropped silently, while an object step lacking "control" throws and
     * rejects the whole file in reload.
     */
    private static ControlSequenceRecipe parse(ResourceLocation id, JsonObject obj) {
        List<ConsoleControlId> starters = readControls(obj.get("starters"));
        List<ControlSequenceRecipe.Step> steps = new ArrayList<>();
        if (obj.has("steps") && obj.get("steps").isJsonArray()) {
            for (JsonElement el : obj.getAsJsonArray("steps")) {
                if (el.isJsonPrimitive()) {
                    ConsoleControlId c = ConsoleControlId.byName(el.getAsString());
                    if (c != null) {
                        steps.add(ControlSequenceRecipe.Step.of(c));
                    }
                } else if (el.isJsonObject()) {
                    JsonObject s = el.getAsJsonObject();
                    ConsoleControlId c = ConsoleControlId.byName(s.get("control").getAsString());
                    String req = s.has("require") ? s.get("require").getAsString() : "";
                    if (c != null) {
                        steps.add(ControlSequenceRecipe.Step.of(c, req));
                    }
                }
            }
        }
        String complete = obj.has("complete") ? obj.get("complete").getAsString() : "none";
        boolean inFlight = obj.has("in_flight") && obj.get("in_flight").getAsBoolean();
        List<ConsoleControlId> csr = readControls(obj.get("csr_pool"));
        return new ControlSequenceRecipe(id, List.copyOf(starters), List.copyOf(steps), complete, inFlight, List.copyOf(csr));
    }

    /**
     * A missing or non-array element yields an empty list; each item is read as a string, so a
     * non-string item can throw, and unknown control names are skipped.
     */
    private static List<ConsoleControlId> readControls(@Nullable JsonElement el) {
        List<ConsoleControlId> out = new ArrayList<>();
        if (el == null || !el.isJsonArray()) {
            return out;
        }
        JsonArray arr = el.getAsJsonArray();
        for (JsonElement item : arr) {
            ConsoleControlId c = ConsoleControlId.byName(item.getAsString());
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }

    private static void put(ControlSequenceRecipe recipe) {
        RECIPES.put(recipe.id(), recipe);
    }

    private static ControlSequenceRecipe recipe(String path, boolean inFlight, String complete,
                                                List<ConsoleControlId> starters,
                                                ControlSequenceRecipe.Step... steps) {
        // Built-ins get the mod namespace via TardisMod.id and an empty csr pool.
        return new ControlSequenceRecipe(TardisMod.id(path), List.copyOf(starters), List.of(steps), complete, inFlight, List.of());
    }

    private static ControlSequenceRecipe csr(String path, ConsoleControlId... pool) {
        return new ControlSequenceRecipe(TardisMod.id(path), List.of(), List.of(), "none", true, List.of(pool));
    }

    private static ControlSequenceRecipe.Step step(ConsoleControlId id) {
        return ControlSequenceRecipe.Step.of(id);
    }

    private static ControlSequenceRecipe.Step step(ConsoleControlId id, String require) {
        return ControlSequenceRecipe.Step.of(id, require);
    }
}
