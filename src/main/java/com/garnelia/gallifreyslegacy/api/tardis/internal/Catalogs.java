/*
 * Holds the lists of console controls, flight dances and control sequences offered by the console
 * API, and checks clicks against each control's click rule. Controls sit in a static list filled
 * by registerControl. Dances and sequences are looked up again on every call, so a changed source
 * shows on the next call because nothing is cached here.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceRegistry;
import com.garnelia.gallifreyslegacy.flight.FlightDanceRegistry;
import com.garnelia.gallifreyslegacy.registry.DatapackCatalogs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;

/** The open catalogs behind the console surface. Controls are registered at runtime; dances and
 *  sequences come from datapacks when any are loaded, otherwise from the mod's own registries. */
public final class Catalogs {

    /**
     * Lower-cased ids in registration order with no duplicates; the copy-on-write list lets
     * readers iterate while another thread registers.
     */
    private static final CopyOnWriteArrayList<String> CONTROLS = new CopyOnWriteArrayList<>();

    private Catalogs() {
    }

    /**
     * Null or blank ids are ignored, and ids are lower-cased first, so "Throttle" and "throttle"
     * register once.
     */
    public static void registerControl(String id) {
        if (id == null || id.isBlank()) return;
        String key = id.toLowerCase();
        if (!CONTROLS.contains(key)) {
            CONTROLS.add(key);
        }
    }

    public static List<String> controls() {
        // Returns an unmodifiable snapshot, so controls registered later do not appear in a list
        // already handed out.
        return List.copyOf(CONTROLS);
    }

    public static boolean knownControl(String id) {
        return id != null && CONTROLS.contains(id.toLowerCase());
    }

    public static List<ResourceLocation> dances() {
        List<ResourceLocation> packed = DatapackCatalogs.danceIds();
        // Datapack ids replace the built-in registry whenever at least one is present, and the two
        // are never merged; sequences() follows the same rule.
        if (!packed.isEmpty()) return packed;
        return FlightDanceRegistry.all().stream()
                .map(recipe -> recipe.id()).toList();
    }

    public static List<ResourceLocation> sequences() {
        List<ResourceLocation> packed = DatapackCatalogs.sequenceIds();
        if (!packed.isEmpty()) return packed;
        List<ResourceLocation> ids = new ArrayList<>();
        ControlSequenceRegistry.all()
                .forEach(recipe -> ids.add(recipe.id()));
        return ids;
    }

    /** Whether a click is allowed on a control, under its datapack click rule. */
    public static boolean clickAllowed(String control, Click click) {
        String rule = DatapackCatalogs.clickRule(control);
        // Rules match exactly, case included, and an absent or unrecognised rule allows every
        // click. For example, rule "left" refuses a sneaking left click, while rule "right"
        // accepts a right click whether sneaking or not.
        if (rule == null || rule.isBlank() || rule.equals("either") || rule.equals("any")) return true;
        if (rule.equals("on") || rule.equals("right") || rule.equals("primary")) return click.right();
        if (rule.equals("off") || rule.equals("left") || rule.equals("secondary"))
            return !click.right() && !click.sneak();
        return true;
    }
}
