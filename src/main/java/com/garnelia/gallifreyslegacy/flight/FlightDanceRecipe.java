package com.garnelia.gallifreyslegacy.flight;

import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A TARDIS flight dance: a short sequence (or alignment check) of console input with an
 * optional malfunction on failure. Defined in datapacks under
 * {@code data/<ns>/tardis_flight_dances/*.json}.
 *
 * <p>Each {@link Step} is keyed by console controls with a {@code require} rule
 * (default {@code either}) and an {@code ordered} flag telling whether its controls
 * must be used in array order.
 */
public record FlightDanceRecipe(
        ResourceLocation id,
        String name,
        List<Step> steps,
        Kind kind,
        int weight,
        List<String> tags,
        int stageTicks,
        int gapTicks,
        @Nullable DanceFail fail
) {
    /** Max steps in one dance. */
    public static final int MAX_STEPS = 8;

    /** Max physical controls per step. */
    public static final int MAX_CONTROLS = 8;

    /** Sequence = ordered steps; alignment = a single control. */
    public enum Kind { SEQUENCE, ALIGNMENT }

    /**
     * Null steps and tags become empty immutable lists, a null kind becomes SEQUENCE, and weight
     * is raised to at least 1. The stage and gap ticks and fail are kept as given.
     */
    public FlightDanceRecipe {
        steps = steps == null ? List.of() : List.copyOf(steps);
        kind = kind == null ? Kind.SEQUENCE : kind;
        weight = Math.max(1, weight);
        tags = tags == null ? List.of() : List.copyOf(tags);
    }

    /** Short form: a sequence with no fail payload. */
    public FlightDanceRecipe(ResourceLocation id, String name, List<Step> steps) {
        this(id, name, steps, Kind.SEQUENCE, 1, List.of(), 0, 0, null);
    }

    /** True when a JSON {@code order} value asks for in-order controls. */
    public static boolean orderedName(String value) {
        // Null or blank means unordered. Matching ignores case and surrounding spaces.
        if (value == null || value.isBlank()) return false;
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "sequence", "ordered", "in_order", "order" -> true;
            default -> false;
        };
    }

    public boolean alignment() {
        return kind == Kind.ALIGNMENT;
    }

    public boolean tagged(String tag) {
        for (String entry : tags) {
            // Case-sensitive exact match against each tag.
            if (tag.equals(entry)) return true;
        }
        return false;
    }

    /** Translated title keyed by the id path; falls back to {@code name}, then the id path. */
    public Component title() {
        // The fallback text is the name when it has content, otherwise the id path.
        String fallback = (name != null && !name.isBlank()) ? name : id.getPath();
        return Component.translatableWithFallback(
                "gallifreys_legacy.console.dance." + id.getPath(),
                fallback
        );
    }

    /** Optional malfunction if the dance fails. */
    @Nullable
    public DanceFail fail() {
        return fail;
    }

    /**
     * One step in a sequence: which controls take part, how the step validates, and whether the controls inside must match in order.
     */
    public record Step(List<ConsoleControlId> controls, String require, boolean ordered) {

        /**
         * Null and repeated controls are dropped, first-seen order is kept and at most
         * MAX_CONTROLS survive. Example: [A, null, A, B] becomes [A, B]. A blank require becomes
         * "either".
         */
        public Step {
            List<ConsoleControlId> copy = new ArrayList<>();
            if (controls != null) {
                for (ConsoleControlId id : controls) {
                    if (id == null || copy.contains(id)) continue;
                    if (copy.size() >= MAX_CONTROLS) break;
                    copy.add(id);
                }
            }
            controls = List.copyOf(copy);
            require = (require == null || require.isBlank()) ? "either" : require;
        }

        /** Single-control unordered step. */
        public static Step of(ConsoleControlId control) {
            return of(control, "either");
        }

        /** Single-control step with explicit {@code require}. */
        public static Step of(ConsoleControlId control, String require) {
            // A null control gives a step with no controls, whose control() returns null.
            return of(control == null ? List.of() : List.of(control), require, false);
        }

        /** Unordered multi-control step. */
        public static Step of(List<ConsoleControlId> controls, String require) {
            return of(controls, require, false);
        }

        public static Step of(List<ConsoleControlId> controls, String require, boolean ordered) {
            return new Step(controls, require, ordered);
        }

        /** First control, or null when the step has none. */
        @Nullable
        public ConsoleControlId control() {
            // Alignment recipes use this first control as their single checked control.
            return controls.isEmpty() ? null : controls.get(0);
        }

        /** True if {@code id} participates in this step. */
        public boolean includes(ConsoleControlId id) {
            return id != null && controls.contains(id);
        }
    }

    /** Malfunction applied when the player fumbles the dance. */
    public record DanceFail(ResourceLocation type, double amount) {}
}
