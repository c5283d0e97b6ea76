package com.garnelia.gallifreyslegacy.flight;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.event.TardisFlightDanceEvent;
import com.garnelia.gallifreyslegacy.api.flight.FlightDanceView;
import com.garnelia.gallifreyslegacy.block.TardisConsoleBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleClick;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlSounds;
import com.garnelia.gallifreyslegacy.console.physical.Type40ConsoleLayout;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * The engine behind flight dancing.
 *
 * <p>While in flight, the console calls for short combinations of flight controls within a time window. Completing a dance
 * moves on to the next one or hands off to the landing; each missed timeout <b>damages</b> the controls that were missed, and
 * enough damage crashes the flight.
 *
 * <p>This class owns the <b>cadence</b> (when to start, when to give up, when to hand off to {@link TardisFlightManager}'s landing)
 * and the <b>presentation</b> (which controls light, the action-bar prompt). Control sounds are delegated to
 * {@link ConsoleControlSounds}; the console desk itself is driven through {@link TardisConsoleBlockEntity}.
 *
 * <p>Alignment dances are a single control with three stages: each timeout slips one stage further, and the final slip
 * damages the control.
 */
public final class FlightDanceEngine {

    /** Five seconds at 20 TPS - the default time window to complete a step (recipes may set their own). */
    public static final int STEP_DEADLINE_TICKS = 100;
    /** Delay before the first dance once dancing may start. */
    public static final int FIRST_DANCE_TICKS = 40; // ~ 2 seconds of drift before the first step
    /** A short beat between a finished dance and the next one. */
    public static final int MIN_GAP_TICKS = 10; // 0.5s
    /** Damaged controls at which a failed dance crashes the flight. */
    public static final int DAMAGE_LIMIT = 3;

    /** Cue names passed to {@link TardisAudioMatrix}. */
    private static final String CUE_BEGUN = "flight_dance";
    private static final String CUE_SETTLED = "flight_dance_done";
    private static final String CUE_FAILED = "flight_dance_fail";

    /** The id of each TARDIS's last ended dance; clearFlightDance resets the data's own id. */
    private static final Map<UUID, String> PREVIOUS_DANCE = new ConcurrentHashMap<>();

    /** Lit colours by urgency - 1 = plenty of time, 2 = getting close, 3 = very soon / danger. */
    private static final int YELLOW = 0xFFE14A;
    private static final int ORANGE = 0xFF8C1A;
    private static final int RED = 0xFF3030;
    /** Controls an alignment dance must never demand. */
    private static final Set<ConsoleControlId> ALIGNMENT_EXCLUDED = EnumSet.of(
            ConsoleControlId.THROTTLE,
            ConsoleControlId.HANDBRAKE,
            ConsoleControlId.DOOR,
            ConsoleControlId.LOCK,
            ConsoleControlId.MASTER_POWER);

    /**
     * Static helpers only; never instantiated.
     */
    private FlightDanceEngine() {}

    // ================================================================ state + lookup

    /** True only while a live dance is awaiting a control. */
    public static boolean active(TardisData data) {
        // A stage whose remaining controls are all damaged reports inactive even though a recipe
        // is stored.
        return !currentControls(data).isEmpty();
    }

    /**
     * True when a non-sneaking click on {@code id} is one the running dance is waiting for at its current stage, with the
     * polarity the step requires.
     */
    public static boolean expects(TardisData data, ConsoleControlId id, ConsoleClick click) {
        FlightDanceRecipe recipe = recipe(data);
        if (recipe == null || id == null || click == null || click.sneak()) return false;
        // Alignment ignores the stored step because it holds the slip stage; step 0 is always the
        // one to match.
        if (recipe.alignment()) {
            if (recipe.steps().isEmpty()) return false;
            FlightDanceRecipe.Step spec = recipe.steps().get(0);
            return spec.control() == id && clickMatches(spec, click);
        }
        int step = data.flightDanceStep();
        if (step < 0 || step >= recipe.steps().size()) return false;
        FlightDanceRecipe.Step spec = recipe.steps().get(step);
        return pending(data, spec).contains(id) && clickMatches(spec, click);
    }

    /** Every control alive in the current stage - more than one for a parallel step, one for alignment, none outside a dance. */
    public static List<ConsoleControlId> currentControls(TardisData data) {
        FlightDanceRecipe recipe = recipe(data);
        if (recipe == null || recipe.steps().isEmpty()) return List.of();
        // For an alignment dance the stored step is the slip stage (0 to 2), not an index into
        // steps(); only steps().get(0) is ever used, so every stage lights the same single
        // control.
        if (recipe.alignment()) {
            ConsoleControlId id = recipe.steps().get(0).control();
            return id == null ? List.of() : List.of(id);
        }
        int step = data.flightDanceStep();
        if (step < 0 || step >= recipe.steps().size()) return List.of();
        return pending(data, recipe.steps().get(step));
    }

    /** The first live control of the stage, or {@code null}. */
    @Nullable
    public static ConsoleControlId currentControl(TardisData data) {
        List<ConsoleControlId> live = currentControls(data);
        return live.isEmpty() ? null : live.get(0);
    }

    /** The resolved recipe, or {@code null} when none is registered under the stored id. */
    @Nullable
    public static FlightDanceRecipe recipe(TardisData data) {
        return FlightDanceRegistry.get(data.flightDanceId());
    }

    /** The API view of the running dance, or empty while no dance runs. */
    public static Optional<FlightDanceView> view(TardisData data) {
        FlightDanceRecipe recipe = recipe(data);
        if (recipe == null) return Optional.empty();
        return Optional.of(viewOf(recipe, data.flightDanceStep(), data.flightDanceDeadline(), data.flightDanceMask()));
    }

    /** Posts the ended event with the GROUNDED reason for a running dance. */
    public static void endGrounded(MinecraftServer server, TardisData data) {
        view(data).ifPresent(dance -> NeoForge.EVENT_BUS.post(new TardisFlightDanceEvent.Ended(server,
                ApiInternals.wrap(data), dance, TardisFlightDanceEvent.Ended.Reason.GROUNDED)));
    }

    // ================================================================ lifecycle

    /**
     * Starts a dance when its time is up, handles an expired step window, and hands off to the landing phase when the
     * planned dances are done.
     *
     * @return {@code true} if the dance just crashed the flight.
     */
    public static boolean tick(MinecraftServer server, TardisSavedData saved, TardisData data, long now) {
        if (data.flightState() != TardisData.FlightState.IN_FLIGHT) return false;

        // Runs every tick in flight, whether or not a dance is running.
        DanceConsequences.tick(server, data);

        // A stored dance id with no registered recipe is cleared rather than left unresolvable.
        if (!"NONE".equals(data.flightDanceId()) && recipe(data) == null) {
            data.clearFlightDance();
            scheduleAfter(server, saved, data, now, null, false);
            return false;
        }

        FlightDanceRecipe running = recipe(data);
        if (running != null) {
            // Stages whose controls are all damaged are skipped without punishment.
            if (skipDamaged(server, saved, data, running, now)) {
                show(server, data, true);
                return false;
            }
            if (now >= data.flightDanceDeadline()) {
                boolean crashed = timeout(server, saved, data, running, now);
                show(server, data, true);
                return crashed;
            }
            show(server, data, false); // keep the light in step as the clock runs down
            return false;
        }

        if (!mayStart(data, now)) return false;

        // First eligible tick: wait a moment before the first dance.
        if (data.flightDanceNextAt() <= 0L) {
            data.setFlightDanceNextAt(now + FIRST_DANCE_TICKS);
            saved.setDirty();
            return false;
        }
        if (now < data.flightDanceNextAt()) return false;

        start(server, saved, data, now);
        show(server, data, true);
        return false;
    }

    /** Silently cancels the dance and any further dances - no cue, no landing, no punishment. */
    public static void dismiss(MinecraftServer server, TardisData data) {
        data.clearFlightDance();
        data.setFlightDancesRemaining(0);
        // The value is positive, so tick never mistakes it for the unset state, and it lies so far
        // ahead that now < nextAt holds for the rest of the flight; together with zero dances
        // remaining, no new dance can start.
        data.setFlightDanceNextAt(2305843009213693951L);
        show(server, data, true);
    }

    // ================================================================ presentation

    /**
     * Shows the current dance state on the console: through the desk block entity when there is one, otherwise by painting
     * the control entities directly.
     */
    public static void show(MinecraftServer server, TardisData data, boolean pushModel) {
        ResourceKey<Level> interior = data.interiorDimension();
        if (interior == null) return;
        ServerLevel level = server.getLevel(interior);
        if (level == null) return;
        BlockPos pos = data.consoleAnchor();
        if (pos == null) return;
        if (level.getBlockEntity(pos) instanceof TardisConsoleBlockEntity console) {
            // During a live dance the desk's attention call replaces the present/push pair
            // entirely.
            if (pushModel && active(data)) {
                ConsoleControlId live = currentControl(data);
                if (live != null) {
                    console.attention(live, data);
                    return;
                }
            }
            console.presentFlightDance(data);
            if (pushModel) console.pushFlightDanceVisual(data);
            return;
        }
        // No desk block entity: paint the control entities directly.
        if (active(data)) paint(level, pos, data); else clearMarks(level, pos);
    }

    /**
     * One click against the running dance: accepts the control the dance wants, ignores a control already accepted in this
     * step, and punishes a dance control clicked out of sequence.
     *
     * @return {@code true} if the click was the dance's and must be swallowed by the caller.
     */
    public static boolean handleClick(
            MinecraftServer server,
            ServerLevel level,
            TardisData data,
            @Nullable ConsoleControlEntity entity,
            BlockPos soundAt,
            ConsoleControlId id,
            ConsoleClick click) {
        if (!data.isFlying()) return false;
        FlightDanceRecipe recipe = recipe(data);
        // During an alignment dance every click goes to realign, which returns false for any other
        // control; those clicks are neither swallowed nor punished.
        if (recipe != null && recipe.alignment()) return realign(server, level, data, entity, soundAt, recipe, id, click);
        int step = data.flightDanceStep();
        if (recipe != null && step >= 0 && step < recipe.steps().size()) {
            FlightDanceRecipe.Step current = recipe.steps().get(step);
            if (pending(data, current).contains(id) && clickMatches(current, click)) {
                accept(server, level, data, entity, soundAt, recipe, id, click);
                return true;
            }
            // A repeat click on a control already done in this step is swallowed without
            // punishment.
            if (alreadyToggled(data, current, id)) return true;
        }
        // The current step counts too, so a control of this step clicked with the wrong polarity,
        // or out of order in an ordered step, is punished. An out-of-range step never punishes.
        if (recipe != null && wrongStep(recipe, step, id)) {
            DanceConsequences.apply(server, data, recipe, step);
            TardisFlightManager.punishOutOfSequence(server, data, false);
            actionBar(server, data, Component.translatable("gallifreys_legacy.console.dance.wrong"));
            playCue(server, data, CUE_FAILED);
            ConsoleControlSounds.play(level, soundAt, data, id, ConsoleControlSounds.Mode.FAIL, click);
            return true; // a dance control clicked out of sequence
        }
        return false;
    }

    /** Marks the live dance controls around a console with their urgency colour and resets the rest. */
    public static void paint(ServerLevel level, BlockPos pos, TardisData data) {
        FlightDanceRecipe recipe = recipe(data);
        if (recipe == null) {
            clearMarks(level, pos);
            return;
        }
        List<ConsoleControlId> live = currentControls(data);
        // Alignment marks follow the slip stage, 0 to 2 becoming urgency 1 to 3. Other dances use
        // time left, read from the overworld clock as in accept, not this interior level's clock.
        int mark = live.isEmpty() ? 0
                : recipe.alignment() ? Math.max(1, Math.min(3, data.flightDanceStep() + 1))
                : urgency(level.getServer().overworld().getGameTime(), data.flightDanceDeadline());
        for (ConsoleControlEntity entity : controls(level, pos)) {
            boolean here = live.contains(entity.control());
            entity.setDanceMark(here ? mark : 0);
            entity.setColor(here ? colorFor(mark) : entity.control().color());
            entity.setHighlighted(here);
        }
    }

    /** Removes every dance mark and the attention colour. */
    public static void clearMarks(ServerLevel level, BlockPos pos) {
        for (ConsoleControlEntity entity : controls(level, pos)) {
            // Entities already at rest are left alone so nothing is set needlessly each tick.
            if (entity.danceMark() == 0 && !entity.highlighted() && entity.color() == entity.control().color()) continue;
            entity.setDanceMark(0);
            entity.setHighlighted(false);
            entity.setColor(entity.control().color());
        }
    }

    /** Smoke rising from damaged controls, every ten ticks. */
    public static void smokeDamaged(ServerLevel level, BlockPos pos, TardisData data) {
        // Paced by this level's own game time, not the overworld clock used for deadlines.
        if (level.getGameTime() % 10L != 0L) return;
        if (data.flightDanceDamageCount() <= 0) return;
        Direction facing = facing(level, pos);
        if (facing == null) return;
        for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) {
            if (!data.isFlightDanceDamaged(slot.id().getSerializedName())) continue;
            spark(level, pos, facing, slot.id(), ParticleTypes.SMOKE, 3, 0.20D);
        }
    }

    // ================================================================ the cadence

    /**
     * The crew hit a wanted control. Marks it done in the step; when the step has nothing left pending, advances to the next
     * playable step or completes the dance.
     */
    private static void accept(
            MinecraftServer server,
            ServerLevel level,
            TardisData data,
            @Nullable ConsoleControlEntity entity,
            BlockPos soundAt,
            FlightDanceRecipe recipe,
            ConsoleControlId id,
            ConsoleClick click) {
        long now = server.overworld().getGameTime();
        int step = data.flightDanceStep();
        FlightDanceRecipe.Step current = recipe.steps().get(step);
        // The control's bit in the mask records it as done for this step.
        int index = current.controls().indexOf(id);
        // One bit per position in the step's control list; Java masks int shift distances to five
        // bits, so positions 0 to 31 get distinct bits and position 32 would share bit 0.
        if (index >= 0) data.setFlightDanceMask(data.flightDanceMask() | (1 << index));
        ConsoleControlSounds.play(level, soundAt, data, id, ConsoleControlSounds.Mode.ACTION, click);
        BlockPos console = entity != null ? entity.consolePos() : soundAt;
        TardisConsoleBlockEntity desk = level.getBlockEntity(console) instanceof TardisConsoleBlockEntity found ? found : null;
        if (desk != null) desk.acknowledgeControl(id, click.right());

        TardisSavedData saved = TardisSavedData.get(server.overworld());
        FlightDanceView finished =
                viewOf(recipe, step, data.flightDanceDeadline(), data.flightDanceMask());
        TardisHandle handle = ApiInternals.wrap(data);
        NeoForge.EVENT_BUS.post(new TardisFlightDanceEvent.Step(server, handle, finished));
        boolean stepOpen = !pending(data, current).isEmpty();
        if (stepOpen) {
            // An ordered step refreshes its window on every accepted control; a parallel step
            // keeps its first deadline until the whole step is done.
            if (current.ordered()) {
                data.setFlightDanceDeadline(now + deadlineTicks(recipe));
            }
            actionBar(
                    server,
                    data,
                    Component.translatable(
                            "gallifreys_legacy.console.dance.now",
                            recipe.title(),
                            namesOf(pending(data, current))));
        } else {
            // Steps whose controls are all damaged are passed over.
            int next = step + 1;
            while (next < recipe.steps().size()
                    && allDamaged(data, recipe.steps().get(next))) {
                next++;
            }
            if (next >= recipe.steps().size()) {
                data.clearFlightDance();
                NeoForge.EVENT_BUS.post(new TardisFlightDanceEvent.Ended(
                        server, handle, finished, TardisFlightDanceEvent.Ended.Reason.COMPLETED));
                actionBar(
                        server,
                        data,
                        Component.translatable("gallifreys_legacy.console.dance.cleared", recipe.title()));
                playCue(server, data, CUE_SETTLED);
                scheduleAfter(server, saved, data, now, recipe, true);
            } else {
                data.setFlightDanceStep(next);
                // Every new step starts with a full window from this tick.
                data.setFlightDanceDeadline(now + deadlineTicks(recipe));
                actionBar(
                        server,
                        data,
                        Component.translatable(
                                "gallifreys_legacy.console.dance.now",
                                recipe.title(),
                                namesOf(pending(data, recipe.steps().get(next)))));
                playCue(server, data, CUE_BEGUN);
            }
        }
        saved.setDirty();
        if (desk == null) return;
        // When no recipe resolves any more the dance was cleared above, and the desk only needs a
        // refresh.
        if (recipe(data) != null) {
            // Still dancing: draw attention to the next control if it differs from the one just clicked.
            ConsoleControlId live = currentControl(data);
            // The same control still live (an ordered step waiting on it is not possible, a repeat
            // in the list is) just refreshes the desk.
            if (live != null && live != id) {
                desk.attention(live, data);
            } else {
                desk.presentFlightDance(data);
                desk.pushFlightDanceVisual(data);
            }
        } else {
            // The dance just ended: refresh the desk so the marks are cleared.
            desk.presentFlightDance(data);
            desk.pushFlightDanceVisual(data);
        }
    }

    /**
     * The step window ran out: the missed controls are damaged, and the dance either crashes the flight at the damage
     * limit, gives the step another window, moves to the next playable step, or ends.
     */
    private static boolean timeout(MinecraftServer server, TardisSavedData saved, TardisData data, FlightDanceRecipe recipe,
            long now) {
        if (recipe.alignment()) return slip(server, saved, data, recipe, now);
        int step = data.flightDanceStep();
        // An out-of-range step ends the dance without damage but still consumes its slot.
        if (step < 0 || step >= recipe.steps().size()) {
            data.clearFlightDance();
            scheduleAfter(server, saved, data, now, recipe, false);
            return false;
        }
        List<ConsoleControlId> missed = pending(data, recipe.steps().get(step));
        if (missed.isEmpty()) missed = List.of(); // filled below with the step's own control
        ConsoleControlId failed =
                missed.isEmpty() ? recipe.steps().get(step).control() : missed.get(0);
        if (failed == null) {
            data.clearFlightDance();
            scheduleAfter(server, saved, data, now, recipe, false);
            return false;
        }

        // Captured before any damage is recorded, so listeners see the step as it stood when the
        // window closed.
        FlightDanceView missedView = viewOf(recipe, step, data.flightDanceDeadline(), data.flightDanceMask());
        // With nothing pending the step's own control() takes the damage, so every timeout damages
        // at least one control.
        if (missed.isEmpty()) missed = List.of(failed);
        for (ConsoleControlId id : missed) data.damageFlightDanceControl(id.getSerializedName());
        DanceConsequences.apply(server, data, recipe, step);
        playCue(server, data, CUE_FAILED);
        TardisFlightManager.punishOutOfSequence(server, data, false);

        NeoForge.EVENT_BUS.post(new TardisFlightDanceEvent.Damaged(
                server, ApiInternals.wrap(data), missedView, failed.getSerializedName()));
        Component failedNames = namesOf(missed.isEmpty() ? List.of(failed) : missed);
        // The count covers every damaged control of the flight, not just this dance. A parallel
        // step that misses three controls at once damages three and reaches the limit in a single
        // timeout.
        if (data.flightDanceDamageCount() >= DAMAGE_LIMIT) {
            actionBar(
                    server,
                    data,
                    Component.translatable("gallifreys_legacy.console.dance.timeout", failedNames));
            return TardisFlightManager.crashFromDance(server, saved, data, now);
        }
        // Damaged controls drop out of pending(). For an ordered step only the first pending
        // control was missed, so the next one in order now comes up and gets a fresh window. For a
        // parallel step every pending control was damaged, so the step is empty and the dance
        // moves on.
        if (!pending(data, recipe.steps().get(step)).isEmpty()) {
            data.setFlightDanceDeadline(now + deadlineTicks(recipe));
            actionBar(
                    server,
                    data,
                    Component.translatable(
                            "gallifreys_legacy.console.dance.timeout.next",
                            failedNames,
                            namesOf(pending(data, recipe.steps().get(step)))));
            saved.setDirty();
            return false;
        }
        int next = step + 1;
        while (next < recipe.steps().size()
                && allDamaged(data, recipe.steps().get(next))) {
            next++;
        }
        if (next >= recipe.steps().size()) {
            data.clearFlightDance();
            actionBar(
                    server,
                    data,
                    Component.translatable("gallifreys_legacy.console.dance.timeout", failedNames));
            scheduleAfter(server, saved, data, now, recipe, false);
        } else {
            data.setFlightDanceStep(next);
            data.setFlightDanceDeadline(now + deadlineTicks(recipe));
            actionBar(
                    server,
                    data,
                    Component.translatable(
                            "gallifreys_legacy.console.dance.timeout.next",
                            failedNames,
                            namesOf(pending(data, recipe.steps().get(next)))));
            saved.setDirty();
        }
        return false;
    }

    /**
     * Moves the running dance past stages with nothing left pending (all done or damaged), without punishment. Returns
     * {@code true} when this ended the dance.
     */
    private static boolean skipDamaged(MinecraftServer server, TardisSavedData saved, TardisData data,
            FlightDanceRecipe recipe, long now) {
        if (recipe.alignment()) {
            ConsoleControlId aligned = recipe.steps().isEmpty() ? null : recipe.steps().get(0).control();
            // A damaged alignment control cannot be played, so the dance ends at once.
            if (aligned != null && data.isFlightDanceDamaged(aligned.getSerializedName())) {
                data.clearFlightDance();
                scheduleAfter(server, saved, data, now, recipe, true);
                return true;
            }
            return false;
        }
        int step = data.flightDanceStep();
        int next = step;
        // Passes over stages with nothing pending, whether done or damaged; an out-of-range step
        // leaves next equal to step and is left to the timeout path.
        while (next < recipe.steps().size()
                && pending(data, recipe.steps().get(next)).isEmpty()) {
            next++;
        }
        if (next == step) return false;
        if (next >= recipe.steps().size()) {
            data.clearFlightDance();
            // Skipping off the end closes the slot just like a timeout, with no cue, message or
            // damage.
            scheduleAfter(server, saved, data, now, recipe, false);
            return true;
        }
        // A skipped stage is not a failed step: it gets a fresh window and no consequence.
        data.setFlightDanceStep(next);
        data.setFlightDanceDeadline(now + deadlineTicks(recipe));
        saved.setDirty();
        return false;
    }

    private static void start(MinecraftServer server, TardisSavedData saved, TardisData data, long now) {
        if (recipe(data) != null) return;
        List<FlightDanceRecipe> pool = new ArrayList<>();
        for (FlightDanceRecipe recipe : FlightDanceRegistry.all()) if (eligible(data, recipe)) pool.add(recipe);
        if (pool.isEmpty()) {
            // No eligible recipe zeroes the remaining dances, so scheduleAfter hands off to
            // landing unless HADS or the handbrake holds it.
            data.setFlightDancesRemaining(0);
            scheduleAfter(server, saved, data, now, null, false);
            return;
        }
        // Avoid repeating the previous dance when anything else can play.
        if (pool.size() > 1) {
            String previous = PREVIOUS_DANCE.getOrDefault(data.id(), "NONE");
            List<FlightDanceRecipe> varied = new ArrayList<>();
            for (FlightDanceRecipe recipe : pool) if (!recipe.id().toString().equals(previous)) varied.add(recipe);
            if (!varied.isEmpty()) pool = varied;
        }
        FlightDanceRecipe picked = weighted(pool, server.overworld().getRandom());
        // The first step not made up entirely of damaged controls.
        int at = firstPlayable(data, picked);
        // No playable step: the slot is consumed without a dance.
        if (at < 0) {
            scheduleAfter(server, saved, data, now, null, false);
            return;
        }
        // A fresh dance has nothing done, so the view uses an empty mask.
        FlightDanceView pending = viewOf(picked, at, now + deadlineTicks(picked));
        TardisHandle handle = ApiInternals.wrap(data);
        // Cancellable: a cancelled dance still consumes its slot.
        TardisFlightDanceEvent.Start pre = new TardisFlightDanceEvent.Start(server, handle, pending);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) {
            scheduleAfter(server, saved, data, now, null, false);
            return;
        }
        data.setFlightDanceId(picked.id().toString());
        data.setFlightDanceStep(at);
        int stepTime = deadlineTicks(picked);
        data.setFlightDanceDeadline(now + stepTime);
        saved.setDirty();
        // Posted from the stored state, so listeners see exactly what was persisted.
        view(data).ifPresent(stored -> NeoForge.EVENT_BUS.post(new TardisFlightDanceEvent.Started(server, handle, stored)));
        actionBar(
                server,
                data,
                Component.translatable(
                        "gallifreys_legacy.console.dance.now",
                        picked.title(),
                        namesOf(currentControls(data))));
        playCue(server, data, CUE_BEGUN);
    }

    /** Ends a running dance tagged "drift" as a success; other dances are left alone. */
    public static void releaseDrift(MinecraftServer server, TardisData data) {
        FlightDanceRecipe running = recipe(data);
        // Only a running dance tagged "drift" is released; anything else keeps running.
        if (running == null || !running.tagged("drift")) return;
        data.clearFlightDance();
        TardisSavedData saved = TardisSavedData.get(server.overworld());
        scheduleAfter(server, saved, data, server.overworld().getGameTime(), running, true);
    }

    // ================================================================ support

    private static FlightDanceView viewOf(FlightDanceRecipe recipe, int step, long deadline) {
        return viewOf(recipe, step, deadline, 0);
    }

    private static FlightDanceView viewOf(FlightDanceRecipe recipe, int step, long deadline, int mask) {
        if (recipe.alignment() && !recipe.steps().isEmpty()) {
            ConsoleControlId aligned = recipe.steps().get(0).control();
            String control = aligned == null ? "" : aligned.getSerializedName();
            String title = recipe.name() != null && !recipe.name().isBlank() ? recipe.name() : recipe.id().getPath();
            // Alignment always reports three stages, with the shown stage clamped to 0..2.
            int shown = Math.max(0, Math.min(2, step));
            return new FlightDanceView(recipe.id(), title, shown, 3, control, List.of(control), deadline);
        }
        // All steps' controls flattened; the shown index is the first control of the current step not yet done.
        List<String> flat = new ArrayList<>();
        int shown = 0;
        // Flattened index example: steps [A,B] then [C]; at step 0 with mask 1 (A done) shown is 1
        // (B); at step 1 with mask 0 shown is 2 (C). The mask only applies to the current step's
        // positions.
        boolean found = false;
        for (int i = 0; i < recipe.steps().size(); i++) {
            List<ConsoleControlId> controls = recipe.steps().get(i).controls();
            for (int c = 0; c < controls.size(); c++) {
                if (!found && i == step && (mask & (1 << c)) == 0) {
                    shown = flat.size();
                    found = true;
                }
                flat.add(controls.get(c).getSerializedName());
            }
        }
        // Nothing left in the current step: the index points past the end and the current control
        // is empty.
        if (!found) shown = flat.size();
        String current = shown >= 0 && shown < flat.size() ? flat.get(shown) : "";
        String name = recipe.name() != null && !recipe.name().isBlank() ? recipe.name() : recipe.id().getPath();
        return new FlightDanceView(recipe.id(), name, shown, flat.size(), current, flat, deadline);
    }

    /** The first stage whose controls are not all damaged, or {@code -1} when there is none. */
    private static int firstPlayable(TardisData data, FlightDanceRecipe recipe) {
        for (int i = 0; i < recipe.steps().size(); i++) {
            if (!allDamaged(data, recipe.steps().get(i))) return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- cadence rules

    /** Vortex flight enabled, in flight past takeoff, dances remaining, and no pending handbrake. */
    private static boolean mayStart(TardisData data, long now) {
        if (!data.vortexFlightEnabled()) return false;
        if (data.flightState() != TardisData.FlightState.IN_FLIGHT) return false;
        if (!TardisFlightManager.pastTakeoff(data, now)) return false;
        if (data.flightDancesRemaining() <= 0) return false;
        return !data.pendingHandbrake();
    }

    /** The number of dances for the current trip: by distance within a dimension, 8 across dimensions, 1 when unknown. */
    public static int plannedDances(TardisData data) {
        if (!data.vortexFlightEnabled()) return 0;
        ResourceKey<Level> fromDim = data.exteriorDimension();
        BlockPos from = data.exteriorPos();
        ResourceKey<Level> toDim = data.destinationDimension();
        BlockPos to = data.destinationPos();
        if (fromDim == null || from == null || toDim == null || to == null) return 1;
        // Any cross-dimension trip gets 8 regardless of coordinates.
        if (!fromDim.equals(toDim)) return 8;
        // Straight-line distance in all three axes. Example: 300 blocks apart gives 3 dances.
        return dancesForBlocks(Math.sqrt(from.distSqr(to)));
    }

    /**
     * The distance ladder: under 48 blocks is 1 dance, under 160 is 2, under 400 is 3, under 1000 is 4, then 2500 (5),
     * 6000 (6), 15000 (7), 40000 (8), 100000 (10), and beyond that 12.
     */
    static int dancesForBlocks(double blocks) {
        // Counts 9 and 11 are never returned: the ladder goes from 8 straight to 10, then 12.
        if (blocks < 48.0D) return 1;
        if (blocks < 160.0D) return 2;
        if (blocks < 400.0D) return 3;
        if (blocks < 1000.0D) return 4;
        if (blocks < 2500.0D) return 5;
        if (blocks < 6000.0D) return 6;
        if (blocks < 15000.0D) return 7;
        if (blocks < 40000.0D) return 8;
        if (blocks < 100000.0D) return 10;
        return 12;
    }

    /** The ticks reserved for a number of dances: the first delay plus a default window and gap per dance. */
    public static int danceReserveTicks(int count) {
        // Example: 3 dances reserve 40 + 3 * (100 + 10) = 370 ticks. The default window is used
        // even for recipes with their own stageTicks.
        if (count <= 0) return 0;
        return FIRST_DANCE_TICKS + count * (STEP_DEADLINE_TICKS + MIN_GAP_TICKS);
    }

    /** True when {@code id} belongs to the current stage or any stage still ahead. */
    private static boolean wrongStep(FlightDanceRecipe recipe, int step, ConsoleControlId id) {
        if (step < 0 || step >= recipe.steps().size()) return false;
        if (recipe.steps().get(step).includes(id)) return true;
        for (int i = step + 1; i < recipe.steps().size(); i++) {
            if (recipe.steps().get(i).includes(id)) return true;
        }
        return false;
    }

    /** Does this click satisfy the step's required polarity? Any non-sneaking click does when none is set. */
    private static boolean clickMatches(FlightDanceRecipe.Step step, ConsoleClick click) {
        if (click.sneak()) return false; // sneaking is never a dance move
        String req = step.require() == null ? "" : step.require().toLowerCase();
        // An empty, "either" or "any" requirement, and any unrecognised value, accepts either
        // button.
        if (req.isBlank() || "either".equals(req) || "any".equals(req)) return true;
        // "on"/"engaged" needs a right click, "off"/"released" a left click.
        if ("on".equals(req) || "engaged".equals(req)) return click.right();
        if ("off".equals(req) || "released".equals(req)) return click.left();
        return true;
    }

    /** True when the control was already accepted in this step. */
    private static boolean alreadyToggled(TardisData data, FlightDanceRecipe.Step step, ConsoleControlId id) {
        int index = step.controls().indexOf(id);
        return index >= 0 && (data.flightDanceMask() & (1 << index)) != 0;
    }

    /**
     * A click on the alignment control: a wrong polarity is punished, at stage zero the dance is accepted, otherwise the
     * slip eases back one stage with a fresh window.
     */
    private static boolean realign(
            MinecraftServer server,
            ServerLevel level,
            TardisData data,
            @Nullable ConsoleControlEntity entity,
            BlockPos soundAt,
            FlightDanceRecipe recipe,
            ConsoleControlId id,
            ConsoleClick click) {
        // Returning false lets clicks on other controls pass through untouched.
        if (recipe.steps().isEmpty() || recipe.steps().get(0).control() != id) return false;
        FlightDanceRecipe.Step current = recipe.steps().get(0);
        if (!clickMatches(current, click)) {
            DanceConsequences.apply(server, data, recipe, data.flightDanceStep());
            TardisFlightManager.punishOutOfSequence(server, data, false);
            actionBar(server, data, Component.translatable("gallifreys_legacy.console.dance.wrong"));
            playCue(server, data, CUE_FAILED);
            ConsoleControlSounds.play(level, soundAt, data, id, ConsoleControlSounds.Mode.FAIL, click);
            return true;
        }
        // Stage 0 means fully aligned; the click completes the single-step dance through accept.
        if (data.flightDanceStep() <= 0) {
            accept(server, level, data, entity, soundAt, recipe, id, click);
            return true;
        }
        long now = server.overworld().getGameTime();
        // Each correct click eases one stage with a fresh window. Example: at stage 2 it takes
        // three clicks, 2 to 1, 1 to 0, then accept.
        data.setFlightDanceStep(data.flightDanceStep() - 1);
        data.setFlightDanceDeadline(now + deadlineTicks(recipe));
        ConsoleControlSounds.play(level, soundAt, data, id, ConsoleControlSounds.Mode.ACTION, click);
        BlockPos console = entity != null ? entity.consolePos() : soundAt;
        if (level.getBlockEntity(console) instanceof TardisConsoleBlockEntity be) {
            be.acknowledgeControl(id, click.right());
            be.presentFlightDance(data);
        }
        actionBar(server, data, Component.translatable("gallifreys_legacy.console.dance.eased", recipe.title()));
        TardisSavedData.get(server.overworld()).setDirty();
        return true;
    }

    /**
     * An alignment window ran out: the dance slips one stage and applies its consequences. At the last stage the control
     * is damaged and the dance ends, crashing the flight at the damage limit.
     */
    private static boolean slip(MinecraftServer server, TardisSavedData saved, TardisData data, FlightDanceRecipe recipe,
            long now) {
        if (recipe.steps().isEmpty() || recipe.steps().get(0).control() == null) {
            data.clearFlightDance();
            scheduleAfter(server, saved, data, now, recipe, false);
            return false;
        }
        // Stored stage clamped to 0..2. Unanswered windows go 0 to 1 to 2, and the third timeout
        // damages the control.
        int stage = Math.max(0, Math.min(2, data.flightDanceStep()));
        ConsoleControlId failed = recipe.steps().get(0).control();
        // Consequences use the stage before it advances.
        DanceConsequences.apply(server, data, recipe, stage);
        if (stage < 2) {
            playCue(server, data, CUE_FAILED);
            data.setFlightDanceStep(stage + 1);
            data.setFlightDanceDeadline(now + deadlineTicks(recipe));
            actionBar(
                    server, data, Component.translatable("gallifreys_legacy.console.dance.slipping", recipe.title(), failed.displayName()));
            saved.setDirty();
            return false;
        }
        FlightDanceView missed = viewOf(recipe, stage, data.flightDanceDeadline());
        data.damageFlightDanceControl(failed.getSerializedName());
        playCue(server, data, CUE_FAILED);
        TardisFlightManager.punishOutOfSequence(server, data, false);
        NeoForge.EVENT_BUS.post(new TardisFlightDanceEvent.Damaged(
                server, ApiInternals.wrap(data), missed, failed.getSerializedName()));
        if (data.flightDanceDamageCount() >= DAMAGE_LIMIT) {
            actionBar(
                    server, data, Component.translatable("gallifreys_legacy.console.dance.timeout", failed.displayName()));
            return TardisFlightManager.crashFromDance(server, saved, data, now);
        }
        data.clearFlightDance();
        actionBar(server, data, Component.translatable("gallifreys_legacy.console.dance.timeout", failed.displayName()));
        scheduleAfter(server, saved, data, now, recipe, true);
        return false;
    }

    // ---------------------------------------------------------------- the pool

    /** A recipe can be chosen only if it has a playable step; damaged or excluded alignment controls rule it out. */
    private static boolean eligible(TardisData data, FlightDanceRecipe recipe) {
        // Drift dances are left out of the pool while anti-gravity is on.
        if (recipe.tagged("drift") && data.antiGrav()) return false; // no drift dance while anti-gravity is on
        // A recipe counts as playable if any step has an undamaged control.
        if (!recipe.alignment()) return firstPlayable(data, recipe) >= 0;
        if (recipe.steps().isEmpty()) return false;
        ConsoleControlId control = recipe.steps().get(0).control();
        // An alignment dance demanding one of the excluded controls is never chosen.
        if (control == null || ALIGNMENT_EXCLUDED.contains(control)) return false;
        return !data.isFlightDanceDamaged(control.getSerializedName());
    }

    private static FlightDanceRecipe weighted(List<FlightDanceRecipe> pool, RandomSource random) {
        int total = 0;
        for (FlightDanceRecipe recipe : pool) total += recipe.weight();
        // Example: weights 3 and 1 give total 4; rolls 0 to 2 pick the first, 3 picks the second.
        // A total of zero or less rolls nextInt(1), always 0; no entry then satisfies roll < acc
        // and the first in the pool is returned.
        int roll = random.nextInt(Math.max(1, total));
        int acc = 0;
        for (FlightDanceRecipe recipe : pool) {
            acc += recipe.weight();
            if (roll < acc) return recipe;
        }
        return pool.get(0);
    }

    /** The step's controls not yet done and not damaged; for an ordered step only the first of them. */
    private static List<ConsoleControlId> pending(TardisData data, FlightDanceRecipe.Step step) {
        List<ConsoleControlId> out = new ArrayList<>();
        int mask = data.flightDanceMask();
        List<ConsoleControlId> controls = step.controls();
        for (int i = 0; i < controls.size(); i++) {
            if ((mask & (1 << i)) != 0) continue;
            ConsoleControlId id = controls.get(i);
            if (data.isFlightDanceDamaged(id.getSerializedName())) continue;
            out.add(id);
            // In an ordered step only the first control neither done nor damaged is live, so a
            // damaged control lets the next one through.
            if (step.ordered()) return out; // one at a time, in order
        }
        return out;
    }

    private static boolean allDamaged(TardisData data, FlightDanceRecipe.Step step) {
        // An empty step counts as all damaged, so it is always passed over and never chosen as the
        // first playable step.
        if (step.controls().isEmpty()) return true;
        for (ConsoleControlId id : step.controls()) {
            if (!data.isFlightDanceDamaged(id.getSerializedName())) return false;
        }
        return true;
    }

    /** The display names of the controls, comma-separated. */
    private static Component namesOf(List<ConsoleControlId> ids) {
        if (ids.isEmpty()) return Component.empty();
        if (ids.size() == 1) return ids.get(0).displayName();
        MutableComponent line = Component.empty();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) line.append(", ");
            line.append(ids.get(i).displayName());
        }
        return line;
    }

    // ---------------------------------------------------------------- rhythm

    private static void scheduleAfter(
            MinecraftServer server, TardisSavedData saved, TardisData data, long now, @Nullable FlightDanceRecipe recipe, boolean succeeded) {
        if (recipe != null) PREVIOUS_DANCE.put(data.id(), recipe.id().toString());
        // Each call closes one dance slot, never going below zero.
        if (data.flightDancesRemaining() > 0) data.setFlightDancesRemaining(data.flightDancesRemaining() - 1);
        // Whatever ended the dance (completed, timed out, cancelled, cleared) reaches here, so the
        // trip lands once the slots run out.
        if (landingFollows(data)) {
            // No more dances: hand off to the landing.
            data.setFlightDanceNextAt(2305843009213693951L);
            saved.setDirty();
            TardisFlightManager.handoffToLanding(server, saved, data, now);
            return;
        }
        // A recipe's own gap_ticks is kept when it is longer than the short default beat.
        data.setFlightDanceNextAt(now + Math.max(MIN_GAP_TICKS, recipe == null ? 0 : recipe.gapTicks()));
        saved.setDirty();
    }

    /** In flight, no HADS displacement, no pending handbrake, and no dances left (or vortex flight disabled). */
    private static boolean landingFollows(TardisData data) {
        // HADS displacement and a pending handbrake hold off the landing; with vortex flight
        // disabled the landing follows immediately.
        if (data.hadsDisplacement() || data.pendingHandbrake()) return false;
        if (data.flightState() != TardisData.FlightState.IN_FLIGHT) return false;
        if (!data.vortexFlightEnabled()) return true;
        return data.flightDancesRemaining() <= 0;
    }

    private static int deadlineTicks(FlightDanceRecipe recipe) {
        // A recipe's stageTicks of zero or less falls back to the default window.
        return recipe.stageTicks() > 0 ? recipe.stageTicks() : STEP_DEADLINE_TICKS;
    }

    private static int urgency(long now, long deadline) {
        long left = deadline - now;
        // Thresholds come from the default window, not the recipe's stageTicks: with 100 ticks,
        // over 66 left is 1, over 33 is 2, otherwise 3.
        if (left > STEP_DEADLINE_TICKS * 2L / 3L) return 1;
        if (left > STEP_DEADLINE_TICKS / 3L) return 2;
        return 3;
    }

    private static int colorFor(int urgency) {
        return switch (urgency) {
            case 1 -> YELLOW;
            case 2 -> ORANGE;
            default -> RED;
        };
    }

    // ---------------------------------------------------------------- I/O

    private static void playCue(MinecraftServer server, TardisData data, String cue) {
        ResourceKey<Level> interior = data.interiorDimension();
        if (interior == null) return;
        ServerLevel level = server.getLevel(interior);
        if (level == null) return;
        BlockPos pos = data.consoleAnchor();
        // With no console anchor the cue plays at the interior door; with neither it is dropped.
        if (pos == null) pos = data.interiorDoorPos();
        if (pos == null) return;
        TardisAudioMatrix.play(level, pos, data, cue);
    }

    private static void actionBar(MinecraftServer server, TardisData data, Component msg) {
        ResourceKey<Level> interior = data.interiorDimension();
        if (interior == null) return;
        // Sent as an overlay (action bar) to every player in the interior dimension.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level().dimension().equals(interior)) player.displayClientMessage(msg, true);
        }
    }

    private static List<ConsoleControlEntity> controls(ServerLevel level, BlockPos pos) {
        // Reaches 2.8 blocks sideways and 1.6 vertically around the console block; the consolePos
        // filter keeps out controls of a neighbouring console inside that box.
        AABB box = new AABB(pos).inflate(2.8D, 1.6D, 2.8D);
        List<ConsoleControlEntity> live = new ArrayList<>();
        for (ConsoleControlEntity entity : level.getEntitiesOfClass(ConsoleControlEntity.class, box)) {
            if (pos.equals(entity.consolePos())) live.add(entity);
        }
        return live;
    }

    @Nullable
    private static Direction facing(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A block without the console facing property gives null, and callers draw no particles.
        if (!state.hasProperty(TardisConsoleBlock.FACING)) return null;
        return state.getValue(TardisConsoleBlock.FACING);
    }

    /** One particle burst over a control's slot. */
    private static void spark(ServerLevel level, BlockPos pos, Direction facing, ConsoleControlId id, ParticleOptions particle,
            int count, double lift) {
        Type40ConsoleLayout.Slot slot = null;
        for (Type40ConsoleLayout.Slot candidate : Type40ConsoleLayout.slots()) {
            if (candidate.id() == id) {
                slot = candidate;
                break;
            }
        }
        // A control with no slot in the Type 40 layout gets no particles.
        if (slot == null) return;
        Vec3 off = Type40ConsoleLayout.worldOffset(slot, facing);
        level.sendParticles(
                particle, pos.getX() + off.x, pos.getY() + off.y + lift, pos.getZ() + off.z, count, 0.05D, 0.08D, 0.05D, 0.01D);
    }
}
