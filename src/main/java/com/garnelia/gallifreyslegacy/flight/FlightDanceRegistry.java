/*
 * Keeps the table of flight dances that the rest of the mod lists whole or looks up by id.
 * Built-in recipes are written into an insertion-ordered map by installDefaults. Reload first
 * resets to those and then parses each datapack JSON file over them, so a file whose id matches a
 * built-in replaces it. Lookups prefer live DatapackCatalogs entries once that catalogue reports
 * ready, and otherwise fall back to the map, seeding it with the built-ins if it is still empty.
 * JSON parsing keeps only controls placed on the Type 40 console layout, so a file naming none of
 * them yields no recipe.
 */
package com.garnelia.gallifreyslegacy.flight;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.Type40ConsoleLayout;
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
 * Server-side registry of flight dances. Datapack JSON under
 * {@code data/<ns>/tardis_flight_dances/*.json} overrides/adds recipes; {@link #installDefaults()}
 * seeds the built-in catalogue.
 */
public final class FlightDanceRegistry {

    /**
     * Resource folder searched on reload; file paths under it become recipe id paths.
     */
    public static final String FOLDER = "tardis_flight_dances";

    /** Insertion-ordered recipe table. */
    private static final Map<ResourceLocation, FlightDanceRecipe> RECIPES = new LinkedHashMap<>();

    private FlightDanceRegistry() {}

    /**
     * Returns catalogue entries in DatapackCatalogs id order when that catalogue is ready and
     * yields at least one recipe, skipping ids it lists without one. Otherwise it returns an
     * unmodifiable copy of the local map's values, so a later reload does not alter a list already
     * handed out.
     */
    public static Collection<FlightDanceRecipe> all() {
        if (DatapackCatalogs.dancesReady()) {
            List<FlightDanceRecipe> live = new ArrayList<>();
            for (ResourceLocation id : DatapackCatalogs.danceIds()) {
                FlightDanceRecipe recipe = DatapackCatalogs.dance(id);
                if (recipe != null) live.add(recipe);
            }
            // An empty live result falls through to the local table rather than reporting no
            // dances.
            if (!live.isEmpty()) return live;
        }
        // Lazy seeding covers lookups made before any reload has run.
        if (RECIPES.isEmpty()) installDefaults();
        return List.copyOf(RECIPES.values());
    }

    @Nullable
    public static FlightDanceRecipe get(String id) {
        // Blank ids, and NONE in any letter case, mean no dance. A bare id is lowercased and put
        // in the gallifreys_legacy namespace, so "Drift_X" becomes gallifreys_legacy:drift_x,
        // while an id already holding a colon is passed on unchanged, without lowercasing.
        if (id == null || id.isBlank() || "NONE".equalsIgnoreCase(id)) return null;
        ResourceLocation rl = ResourceLocation.tryParse(
                id.contains(":") ? id : "gallifreys_legacy:" + id.toLowerCase(Locale.ROOT));
        // tryParse gives null for text that is not a valid resource location, which is reported as
        // no dance instead of throwing.
        if (rl == null) return null;
        return get(rl);
    }

    @Nullable
    public static FlightDanceRecipe get(ResourceLocation id) {
        // A live catalogue hit wins, but a miss still falls back to the local map, so built-ins
        // absent from the catalogue stay reachable.
        if (DatapackCatalogs.dancesReady()) {
            FlightDanceRecipe live = DatapackCatalogs.dance(id);
            if (live != null) return live;
        }
        if (RECIPES.isEmpty()) installDefaults();
        return RECIPES.get(id);
    }

    public static void reload(ResourceManager manager) {
        // Resetting to the built-ins first drops overlays from any earlier reload, so a datapack
        // file that has been removed stops taking effect.
        installDefaults();
        Map<ResourceLocation, Resource> found = manager.listResources(FOLDER, loc -> loc.getPath().endsWith(".json"));
        int loaded = 0;
        for (Map.Entry<ResourceLocation, Resource> entry : found.entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.getPath();
            String prefix = FOLDER + "/";
            // Strips the folder prefix and the .json suffix: namespace ns with path
            // tardis_flight_dances/storm/big.json gives the id ns:storm/big.
            if (path.startsWith(prefix)) path = path.substring(prefix.length());
            if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
            // Any failure in one file, such as malformed JSON, a non-object root or a field of the
            // wrong type, is logged and skips only that file while the rest still load.
            try (BufferedReader reader = entry.getValue().openAsReader()) {
                JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                FlightDanceRecipe recipe = parse(id, obj);
                if (recipe == null) {
                    TardisMod.LOGGER.warn("Skipping flight dance {} (needs at least one placed control)", file);
                    continue;
                }
                // An id equal to a built-in or an earlier file replaces that entry but keeps its
                // position in insertion order.
                RECIPES.put(id, recipe);
                loaded++;
            } catch (Exception e) {
                TardisMod.LOGGER.warn("Failed to load flight dance {}: {}", file, e.getMessage());
            }
        }
        // The first count is the whole table with built-ins included; the second counts only
        // accepted files, including ones that replaced a built-in.
        TardisMod.LOGGER.info("Loaded {} TARDIS flight dances ({} datapack overlays)", RECIPES.size(), loaded);
    }

    /** Built-in recipe catalogue. */
    public static void installDefaults() {
        // Clearing makes this a full reset rather than a merge, which reload relies on.
        RECIPES.clear();
        put("artron_drain", "Artron drain", "artron_surcharge", 0.5, step(ConsoleControlId.REFUELER));
        put("directional_error", "Directional error", "spin", 1.0, step(ConsoleControlId.DIRECTION));
        put("increment_error", "Increment error", "increment_slip", 1.0, step(ConsoleControlId.INCREMENT));
        drift("gravity_shift", "Gravity shift", "antigrav_drop", 8.0, step(ConsoleControlId.ANTIGRAV));
        put("restabilise", "Restabilise", "limbo", 200.0, step(ConsoleControlId.STABILISERS));
        // Entries made with drift also carry the drift tag, so callers can pick them with
        // tagged("drift").
        drift("drift_x", "X drift", "scatter_x", 16.0, group(ConsoleControlId.DIMENSION, ConsoleControlId.COORD_X));
        drift("drift_y", "Y drift", "scatter_y", 12.0, group(ConsoleControlId.DIMENSION, ConsoleControlId.COORD_Y));
        drift("drift_z", "Z drift", "scatter_z", 16.0, group(ConsoleControlId.DIMENSION, ConsoleControlId.COORD_Z));
        put("debris", "Debris", "alarms", 80.0, group(ConsoleControlId.DIRECTION, ConsoleControlId.ZIGZAG));
        drift("vortex_drift", "Vortex drift", "scatter", 24.0, group(ConsoleControlId.INCREMENT, ConsoleControlId.THROTTLE));
        put("cloak_failure", "Cloak failure", "cloak_drop", 12.0, group(ConsoleControlId.CHAMELEON, ConsoleControlId.ZIGZAG));
        // ordered steps need their controls used in the listed order; group steps accept them in
        // any order.
        put("dimension_breach", "Dimension breach", "delay", 160.0, ordered(ConsoleControlId.DIMENSION, ConsoleControlId.DOOR));
        put("small_debris", "Small debris", "shields_down", 40.0, group(ConsoleControlId.INCREMENT, ConsoleControlId.SHIELDS));
        put("unstable_landing", "Unstable landing", "land_type", 16.0, ordered(ConsoleControlId.LAND_TYPE, ConsoleControlId.COORD_Y, ConsoleControlId.WAYPOINT));
        put("off_course", "Off course", "scatter", 28.0, ordered(ConsoleControlId.HANDBRAKE, ConsoleControlId.THROTTLE, ConsoleControlId.ZIGZAG));
        put("power_drain", "Power drain", "power_draw", 8.0, ordered(ConsoleControlId.MASTER_POWER, ConsoleControlId.REFUELER, ConsoleControlId.ZIGZAG));
        // Alignment dances hold one single-control step and carry no tags.
        align("wibbly_lever", "Wibbly lever", ConsoleControlId.WIBBLY, "artron_surcharge", 0.5);
        align("tremulator", "Tremulator", ConsoleControlId.TREMULATOR, "shake", 1.0);
        align("thermo_buffer", "Thermo-buffer", ConsoleControlId.THERMO_BUFFER, "overheat", 1.0);
    }

    private static FlightDanceRecipe.Step step(ConsoleControlId id) {
        return FlightDanceRecipe.Step.of(id);
    }

    /**
     * Unordered multi-control step with the default either rule; the Step constructor drops
     * repeats and anything past MAX_CONTROLS.
     */
    private static FlightDanceRecipe.Step group(ConsoleControlId... ids) {
        return FlightDanceRecipe.Step.of(List.of(ids), "either");
    }

    /**
     * Same as group but with the ordered flag set, so the controls must be used in the given
     * order.
     */
    private static FlightDanceRecipe.Step ordered(ConsoleControlId... ids) {
        return FlightDanceRecipe.Step.of(List.of(ids), "either", true);
    }

    private static void put(String path, String name, String fail, double amount,
                            FlightDanceRecipe.Step... steps) {
        store(path, name, List.of(), fail, amount, steps);
    }

    /**
     * Same as put but adds the drift tag.
     */
    private static void drift(String path, String name, String fail, double amount,
                              FlightDanceRecipe.Step... steps) {
        store(path, name, List.of("drift"), fail, amount, steps);
    }

    /**
     * Each built-in sequence gets weight 1, zero stage and gap ticks, and a fail payload whose
     * type id is made with TardisMod.id from the fail name.
     */
    private static void store(String path, String name, List<String> tags, String fail, double amount,
                              FlightDanceRecipe.Step... steps) {
        ResourceLocation id = TardisMod.id(path);
        RECIPES.put(id, new FlightDanceRecipe(id, name, List.of(steps),
                FlightDanceRecipe.Kind.SEQUENCE, 1, tags, 0, 0,
                new FlightDanceRecipe.DanceFail(TardisMod.id(fail), amount)));
    }

    private static void align(String path, String name, ConsoleControlId control, String fail, double amount) {
        ResourceLocation id = TardisMod.id(path);
        RECIPES.put(id, new FlightDanceRecipe(id, name, List.of(step(control)),
                FlightDanceRecipe.Kind.ALIGNMENT, 1, List.of(), 0, 0,
                new FlightDanceRecipe.DanceFail(TardisMod.id(fail), amount)));
    }

    @Nullable
    private static FlightDanceRecipe parse(ResourceLocation id, JsonObject obj) {
        // The name falls back to the id path; title() still prefers a translation over either.
        String name = obj.has("name") ? obj.get("name").getAsString() : id.getPath();
        // A top-level order value sets the default ordering for steps that do not state their own.
        boolean danceOrdered = FlightDanceRecipe.orderedName(text(obj, "order"));
        List<FlightDanceRecipe.Step> steps = new ArrayList<>();
        if (obj.has("steps") && obj.get("steps").isJsonArray()) {
            JsonArray array = obj.getAsJsonArray("steps");
            for (JsonElement element : array) {
                // The cap counts kept steps only, so a step that parses to nothing does not use up
                // one of the MAX_STEPS places.
                if (steps.size() >= FlightDanceRecipe.MAX_STEPS) break;
                FlightDanceRecipe.Step step = parseStep(element, danceOrdered);
                if (step != null) steps.add(step);
            }
        }
        // With no usable step the whole recipe is rejected, and reload logs it as skipped.
        if (steps.isEmpty()) return null;
        String kindName = text(obj, "kind");
        // Only the word alignment, in any letter case, selects ALIGNMENT; any other or missing
        // kind is SEQUENCE.
        FlightDanceRecipe.Kind kind = "alignment".equalsIgnoreCase(kindName)
                ? FlightDanceRecipe.Kind.ALIGNMENT : FlightDanceRecipe.Kind.SEQUENCE;
        if (kind == FlightDanceRecipe.Kind.ALIGNMENT) {
            FlightDanceRecipe.Step first = steps.get(0);
            // Alignment keeps just the first control of the first step with its require rule;
            // other controls, later steps and the ordered flag are discarded, so steps [[a, b],
            // [c]] become one step holding a.
            if (first.control() == null) return null;
            steps = List.of(FlightDanceRecipe.Step.of(first.control(), first.require()));
        }
        // The record raises a weight below 1 to 1; stage and gap ticks default to 0 and are stored
        // as given.
        int weight = obj.has("weight") ? obj.get("weight").getAsInt() : 1;
        int stageTicks = obj.has("stage_ticks") ? obj.get("stage_ticks").getAsInt() : 0;
        int gapTicks = obj.has("gap_ticks") ? obj.get("gap_ticks").getAsInt() : 0;
        List<String> tags = new ArrayList<>();
        if (obj.has("tags") && obj.get("tags").isJsonArray()) {
            for (JsonElement tag : obj.getAsJsonArray("tags")) {
                // Tag entries that are objects or arrays are skipped.
                if (tag.isJsonPrimitive()) tags.add(tag.getAsString());
            }
        }
        FlightDanceRecipe.DanceFail fail = null;
        if (obj.has("on_fail") && obj.get("on_fail").isJsonObject()) {
            JsonObject miss = obj.getAsJsonObject("on_fail");
            String typeName = text(miss, "type");
            // A blank or unparseable type leaves the recipe with no fail payload even when an
            // amount is given; amount defaults to 0.0.
            ResourceLocation type = typeName.isBlank() ? null : ResourceLocation.tryParse(typeName);
            double amount = miss.has("amount") ? miss.get("amount").getAsDouble() : 0.0;
            if (type != null) fail = new FlightDanceRecipe.DanceFail(type, amount);
        }
        return new FlightDanceRecipe(id, name, List.copyOf(steps), kind, weight, tags,
                stageTicks, gapTicks, fail);
    }

    /**
     * Gives an empty string when the key is absent or holds an object, array or JSON null, so
     * callers can test isBlank without a null check.
     */
    private static String text(JsonObject obj, String key) {
        return obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : "";
    }

    @Nullable
    private static FlightDanceRecipe.Step parseStep(JsonElement element, boolean danceOrdered) {
        // A step inherits the dance-level order unless its own object states one.
        String require = "either";
        boolean ordered = danceOrdered;
        List<String> names = new ArrayList<>();
        // Three shapes are accepted: a single control name, an array of names, or an object with
        // require, order and either a controls array or a single control.
        if (element.isJsonPrimitive()) {
            names.add(element.getAsString());
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                if (child.isJsonPrimitive()) names.add(child.getAsString());
            }
        } else if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            if (obj.has("require")) require = obj.get("require").getAsString();
            // An order key whose value is not a string reads as blank, which gives unordered
            // rather than the inherited default.
            if (obj.has("order")) ordered = FlightDanceRecipe.orderedName(text(obj, "order"));
            if (obj.has("controls") && obj.get("controls").isJsonArray()) {
                for (JsonElement child : obj.getAsJsonArray("controls")) {
                    if (child.isJsonPrimitive()) names.add(child.getAsString());
                }
            } else if (obj.has("control")) {
                names.add(obj.get("control").getAsString());
            }
        }
        List<ConsoleControlId> controls = new ArrayList<>();
        for (String name : names) {
            // As with steps, MAX_CONTROLS counts kept controls only.
            if (controls.size() >= FlightDanceRecipe.MAX_CONTROLS) break;
            ConsoleControlId control = ConsoleControlId.byName(name);
            // Names byName does not resolve, controls with no layout slot and repeats are dropped
            // silently, so [x, x, y] keeps x then y.
            if (control != null && placed(control) && !controls.contains(control)) {
                controls.add(control);
            }
        }
        // Returning null drops the step from the dance instead of keeping an empty one.
        if (controls.isEmpty()) return null;
        return FlightDanceRecipe.Step.of(controls, require, ordered);
    }

    /**
     * Linear scan over the layout slots comparing by identity; a control counts as placed if any
     * slot holds it.
     */
    private static boolean placed(ConsoleControlId id) {
        for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) {
            if (slot.id() == id) return true;
        }
        return false;
    }
}
