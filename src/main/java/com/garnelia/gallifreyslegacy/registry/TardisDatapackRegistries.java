/*
 * Defines the JSON codecs for three datapack registries: flight dances, console sequences and
 * console control placements. Their keys are registered on the mod bus when NeoForge fires
 * DataPackRegistryEvent.NewRegistry. Decoded DanceDef and SequenceDef values are raw file data.
 * Their toRecipe methods turn them into FlightDanceRecipe and ControlSequenceRecipe objects,
 * resolving names through ConsoleControlId.byName and dropping any name that does not resolve.
 * Dance steps are also checked against Type40ConsoleLayout and capped in size, while sequence
 * steps are not.
 */
package com.garnelia.gallifreyslegacy.registry;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceRecipe;
import com.garnelia.gallifreyslegacy.console.physical.Type40ConsoleLayout;
import com.garnelia.gallifreyslegacy.flight.FlightDanceRecipe;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The three datapack registries: {@code tardis_flight_dances}, {@code tardis_console_sequences}
 * and {@code tardis_console_controls}, registered via {@link #register}.
 */
@EventBusSubscriber(modid = "gallifreys_legacy", bus = EventBusSubscriber.Bus.MOD)
public final class TardisDatapackRegistries {

    // ===================================================================== flight dances

    /** A step's controls plus its {@code require} and {@code order} annotations. */
    public record DanceStep(List<String> controls, String require, String order) {}

    /** {@code {"type": "<damage-type id>", "amount": N}}: this dance's failure flavour. */
    public record FailDef(String type, double amount) {
        /**
         * "type" is required inside an on_fail object, and "amount" defaults to 0.0 when it is
         * absent.
         */
        public static final Codec<FailDef> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("type").forGetter(FailDef::type),
                Codec.DOUBLE.optionalFieldOf("amount", 0.0).forGetter(FailDef::amount)
        ).apply(i, FailDef::new));
    }

    /** One flight-dance file. Steps are named controls (see {@link ConsoleControlId}); each step is
     *  either a bare name / list of names or an object with {@code controls}/{@code control},
     *  {@code require} and {@code order}. */
    public record DanceDef(
            String name,
            List<DanceStep> steps,
            String kind,
            int weight,
            List<String> tags,
            int stageTicks,
            int gapTicks,
            Optional<FailDef> fail,
            String order
    ) {
        /** A single name or a list of names; a one-element list encodes as a bare name. */
        private static final Codec<List<String>> NAMES = Codec.either(Codec.STRING, Codec.STRING.listOf())
                .xmap(e -> e.map(List::of, l -> l), l -> l.size() == 1 ? Either.left(l.get(0)) : Either.right(l));
        /**
         * Codec.either tries the bare form first, so a string or a list of strings decodes as
         * names. An object then falls through to the record form. For example, "throttle" becomes
         * DanceStep([throttle], "either", ""). On encode, a plain step goes back to bare names;
         * any other step is written as an object, whose "control" getter repeats a lone control.
         * This causes no duplication on decode, because "controls" wins whenever it is non-empty.
         */
        public static final Codec<DanceStep> STEP = Codec.either(NAMES,
                RecordCodecBuilder.<DanceStep>create(i -> i.group(
                        NAMES.optionalFieldOf("controls", List.of()).forGetter(DanceStep::controls),
                        Codec.STRING.optionalFieldOf("control", "").forGetter(s -> s.controls().size() == 1 ? s.controls().get(0) : ""),
                        Codec.STRING.optionalFieldOf("require", "either").forGetter(DanceStep::require),
                        Codec.STRING.optionalFieldOf("order", "").forGetter(s -> s.order() == null ? "" : s.order())
                ).apply(i, (controls, control, require, order) -> {
                    // The "controls" list takes precedence. For example, {"control":"x"} yields
                    // [x], but {"controls":["a"],"control":"x"} yields [a].
                    java.util.List<String> all = new java.util.ArrayList<>(controls);
                    // A blank "control" adds nothing, so an object with neither field decodes to
                    // an empty step, which toRecipe later discards.
                    if (all.isEmpty() && control != null && !control.isBlank()) all.add(control);
                    // List.copyOf makes the step's control list immutable, and a null order is
                    // stored as "".
                    return new DanceStep(List.copyOf(all), require, order == null ? "" : order);
                })))
                .xmap(e -> e.map(names -> new DanceStep(names, "either", ""), s -> s),
                        s -> plainStep(s) ? Either.left(s.controls()) : Either.<List<String>, DanceStep>right(s));

        /**
         * A step is plain when its require is null, blank or "either" and its order is blank. Only
         * plain steps are written back in the bare-name form.
         */
        private static boolean plainStep(DanceStep s) {
            return (s.require() == null || s.require().isBlank() || "either".equals(s.require()))
                    && (s.order() == null || s.order().isBlank());
        }

        /**
         * Every field is optional. An empty object decodes to no steps, weight 1, zero stage and
         * gap ticks, and no on_fail, which makes toRecipe return null.
         */
        public static final Codec<DanceDef> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("name", "").forGetter(DanceDef::name),
                STEP.listOf().optionalFieldOf("steps", List.of()).forGetter(DanceDef::steps),
                Codec.STRING.optionalFieldOf("kind", "").forGetter(DanceDef::kind),
                Codec.INT.optionalFieldOf("weight", 1).forGetter(DanceDef::weight),
                Codec.STRING.listOf().optionalFieldOf("tags", java.util.List.of()).forGetter(DanceDef::tags),
                Codec.INT.optionalFieldOf("stage_ticks", 0).forGetter(DanceDef::stageTicks),
                Codec.INT.optionalFieldOf("gap_ticks", 0).forGetter(DanceDef::gapTicks),
                FailDef.CODEC.optionalFieldOf("on_fail").forGetter(DanceDef::fail),
                Codec.STRING.optionalFieldOf("order", "").forGetter(DanceDef::order)
        ).apply(i, DanceDef::new));

        /** Build the runtime recipe, or null if the file is unusable (no valid steps). */
        public @Nullable FlightDanceRecipe toRecipe(ResourceLocation id) {
            // Steps are built in file order, and at most eight are kept; any further steps are
            // ignored.
            List<FlightDanceRecipe.Step> built = new ArrayList<>();
            for (DanceStep s : steps) {
                if (built.size() >= 8) break;
                List<ConsoleControlId> controls = new ArrayList<>();
                // Each name is kept only if it resolves, is not already in the step and has a slot
                // in the Type40 layout. At most eight controls survive per step. For example,
                // ["a","a","bogus"] becomes [a] if a has a slot.
                for (String name : s.controls()) {
                    if (controls.size() >= 8) break;
                    ConsoleControlId c = ConsoleControlId.byName(name);
                    if (c == null) continue;
                    if (controls.contains(c)) continue;
                    // Each name is checked with a linear scan over all layout slots.
                    boolean placed = Type40ConsoleLayout.slots().stream().anyMatch(sl -> sl.id() == c);
                    if (placed) controls.add(c);
                }
                // A step whose names were all dropped is removed entirely, so the steps after it
                // move up one position.
                if (!controls.isEmpty()) {
                    // A step's own order overrides the file-level order. orderedName reduces the
                    // chosen string to a boolean.
                    boolean ord = s.order() != null && !s.order().isBlank()
                            ? FlightDanceRecipe.orderedName(s.order()) : FlightDanceRecipe.orderedName(order);
                    built.add(FlightDanceRecipe.Step.of(controls, s.require(), ord));
                }
            }
            // Callers must handle null, which is returned when no step survived filtering.
            if (built.isEmpty()) return null;
            // Without a name, the label falls back to the id path. For example,
            // "gallifreys_legacy:dances/spin" gets the label "dances/spin".
            String label = name != null && !name.isBlank() ? name : id.getPath();
            // The kind is compared ignoring case. Any value other than "alignment", including an
            // empty one, selects SEQUENCE.
            FlightDanceRecipe.Kind k = "alignment".equalsIgnoreCase(kind)
                    ? FlightDanceRecipe.Kind.ALIGNMENT : FlightDanceRecipe.Kind.SEQUENCE;
            if (k == FlightDanceRecipe.Kind.ALIGNMENT) {
                // An alignment keeps only its first step, rebuilt from that step's control and
                // require, so the order flag and all later steps are dropped. The recipe is null
                // if that step's control() is null.
                if (built.get(0).control() == null) return null;
                built = List.of(FlightDanceRecipe.Step.of(built.get(0).control(), built.get(0).require()));
            }
            FlightDanceRecipe.DanceFail onFail = null;
            // A failure effect is attached only when the type is non-blank and parses as a
            // resource location. Otherwise onFail stays null without any error.
            if (fail.isPresent() && fail.get().type() != null && !fail.get().type().isBlank()) {
                ResourceLocation ft = ResourceLocation.tryParse(fail.get().type());
                if (ft != null) onFail = new FlightDanceRecipe.DanceFail(ft, fail.get().amount());
            }
            // A weight of zero or less becomes 1. Stage and gap ticks are passed through
            // unclamped.
            return new FlightDanceRecipe(id, label, List.copyOf(built), k, weight > 0 ? weight : 1,
                    tags == null ? List.of() : tags, stageTicks, gapTicks, onFail);
        }
    }

    // ==================================================================== console sequences

    /** A sequence step: a control name and an optional {@code require}. */
    public record SequenceStep(String control, String require) {}

    /** One console-sequence file: its {@code starters}, whether it runs {@code in_flight}, the
     *  {@code complete} action, its {@code steps} and the {@code csr_pool} controls. */
    public record SequenceDef(
            List<String> starters,
            boolean inFlight,
            String complete,
            List<SequenceStep> steps,
            List<String> csrPool
    ) {
        /** A bare control name, or {@code {"control": "A", "require": "..."}}. */
        public static final Codec<SequenceStep> STEP = Codec.either(Codec.STRING,
                RecordCodecBuilder.<SequenceStep>create(i -> i.group(
                        Codec.STRING.fieldOf("control").forGetter(SequenceStep::control),
                        Codec.STRING.optionalFieldOf("require", "").forGetter(SequenceStep::require)
                ).apply(i, SequenceStep::new)))
                .xmap(e -> e.map(name -> new SequenceStep(name, ""), s -> s),
                        s -> s.require().isBlank() ? Either.<String, SequenceStep>left(s.control())
                                : Either.<String, SequenceStep>right(s));

        /**
         * With every field absent, a sequence has no starters and no steps, is not in flight, and
         * completes with "none".
         */
        public static final Codec<SequenceDef> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("starters", List.of()).forGetter(SequenceDef::starters),
                Codec.BOOL.optionalFieldOf("in_flight", false).forGetter(SequenceDef::inFlight),
                Codec.STRING.optionalFieldOf("complete", "none").forGetter(SequenceDef::complete),
                STEP.listOf().optionalFieldOf("steps", List.of()).forGetter(SequenceDef::steps),
                Codec.STRING.listOf().optionalFieldOf("csr_pool", List.of()).forGetter(SequenceDef::csrPool)
        ).apply(i, SequenceDef::new));

        /** Build the runtime recipe. Unknown control names are dropped. */
        public ControlSequenceRecipe toRecipe(ResourceLocation id) {
            // Starters keep their file order. Names that don't resolve are dropped.
            List<ConsoleControlId> trigger = controls(starters);
            List<ControlSequenceRecipe.Step> s = new ArrayList<>();
            for (SequenceStep st : steps) {
                // Unlike dance steps, sequence steps have no size cap and no layout check, and
                // they keep duplicates. Only unresolved names are skipped.
                ConsoleControlId c = ConsoleControlId.byName(st.control());
                if (c != null) s.add(ControlSequenceRecipe.Step.of(c, st.require()));
            }
            // A null complete value falls back to "none", and the csr_pool names go through the
            // same filter as the starters.
            return new ControlSequenceRecipe(id, trigger, List.copyOf(s), complete == null ? "none" : complete,
                    inFlight, controls(csrPool));
        }

        /**
         * The filter preserves order and duplicates and returns an immutable list, which is empty
         * when no name resolves.
         */
        private static List<ConsoleControlId> controls(List<String> names) {
            List<ConsoleControlId> out = new ArrayList<>();
            for (String n : names) {
                ConsoleControlId c = ConsoleControlId.byName(n);
                if (c != null) out.add(c);
            }
            return List.copyOf(out);
        }
    }

    // ================================================================ console control placement

    /** A console control's position and click mode, loaded from data. */
    public record ControlPlacement(double x, double y, double z, String click) {
        /**
         * The coordinates x, y and z are required. A missing "click" field defaults to "either".
         */
        public static final Codec<ControlPlacement> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("x").forGetter(ControlPlacement::x),
                Codec.DOUBLE.fieldOf("y").forGetter(ControlPlacement::y),
                Codec.DOUBLE.fieldOf("z").forGetter(ControlPlacement::z),
                Codec.STRING.optionalFieldOf("click", "either").forGetter(ControlPlacement::click)
        ).apply(i, ControlPlacement::new));
    }

    /**
     * Registry keys are built through TardisMod.id; the path gives each registry its name in data
     * packs.
     */
    public static final ResourceKey<Registry<DanceDef>> DANCES =
            ResourceKey.createRegistryKey(TardisMod.id("tardis_flight_dances"));
    public static final ResourceKey<Registry<SequenceDef>> SEQUENCES =
            ResourceKey.createRegistryKey(TardisMod.id("tardis_console_sequences"));
    public static final ResourceKey<Registry<ControlPlacement>> CONTROLS =
            ResourceKey.createRegistryKey(TardisMod.id("tardis_console_controls"));

    /**
     * Private constructor, so the class can't be instantiated.
     */
    private TardisDatapackRegistries() {}

    @SubscribeEvent
    public static void register(DataPackRegistryEvent.NewRegistry event) {
        event.dataPackRegistry(DANCES, DanceDef.CODEC);
        event.dataPackRegistry(SEQUENCES, SequenceDef.CODEC);
        event.dataPackRegistry(CONTROLS, ControlPlacement.CODEC);
    }
}
