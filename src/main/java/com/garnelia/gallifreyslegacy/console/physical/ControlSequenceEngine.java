/*
 * Tracks, on each TardisData, which console control sequence is running, the index of the control
 * it expects next and a deadline in overworld game ticks; it also runs timed single-control
 * prompts, the CSR, during unstabilised flight. A starter click goes through findStarter and
 * start. Each later click goes through onControl, which checks any pending CSR first, then the
 * expected step, and either advances or runs the recipe's complete action. clear resets the state
 * and may resume a landing. tick runs every server tick to expire sequences and to schedule or
 * miss CSR prompts, and changes are marked dirty on TardisSavedData.
 */
package com.garnelia.gallifreyslegacy.console.physical;

import com.garnelia.gallifreyslegacy.api.access.TardisAccessApi;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.ShipEvents;
import com.garnelia.gallifreyslegacy.api.tardis.internal.LiveTardis;
import com.garnelia.gallifreyslegacy.api.tardis.internal.TardisSessions;
import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.FlightControlMode;
import com.garnelia.gallifreyslegacy.flight.FlightDanceEngine;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/** Runtime state machine for console control sequences. */
public final class ControlSequenceEngine {

    private ControlSequenceEngine() {}

    // ---- accessors ----

    @Nullable
    public static ControlSequenceRecipe recipe(TardisData data) {
        // Looks the recipe up by the stored id; isActive and every dispatcher treat a null result
        // as no running sequence.
        return ControlSequenceRegistry.get(data.consoleSequenceId());
    }

    /** Effective step list: a per-sequence override, else the recipe default. */
    public static List<ConsoleControlId> steps(TardisData data) {
        ControlSequenceRecipe recipe = recipe(data);
        if (recipe == null) return List.of();
        // The override is keyed by the recipe id string. An empty override counts as none, so the
        // recipe's own steps are used.
        List<ConsoleControlId> override = data.consoleSequenceOverride(recipe.id().toString());
        if (override != null && !override.isEmpty()) return override;
        return recipe.controlSteps();
    }

    /** Index of the next expected step. */
    public static int step(TardisData data) {
        return data.consoleSequenceStep();
    }

    /** The control that should glow / be expected next, or null when idle or done. */
    @Nullable
    public static ConsoleControlId nextControl(TardisData data) {
        // A pending CSR prompt takes priority, so its control glows instead of the sequence step.
        if (data.consoleCsrControl() != null && !data.consoleCsrControl().isBlank()) {
            return ConsoleControlId.byName(data.consoleCsrControl());
        }
        List<ConsoleControlId> steps = steps(data);
        int i = data.consoleSequenceStep();
        // An index past the end, or any index when no recipe resolves (steps is then empty),
        // yields null.
        if (i < 0 || i >= steps.size()) return null;
        return steps.get(i);
    }

    public static boolean isActive(TardisData data) {
        // Active needs both a resolvable recipe and at least one step, so a recipe with an empty
        // step list never counts as running.
        return recipe(data) != null && !steps(data).isEmpty();
    }

    // ---- lifecycle ----

    /** Begin a sequence on step 1. */
    public static void start(MinecraftServer server, TardisData data, ControlSequenceRecipe recipe) {
        // Index 1 means the first listed control counts as already done, for example by the
        // starter click, and the second is expected.
        start(server, data, recipe, 1);
    }

    /** Begin at a specific step. Announces only when the sequence has steps. */
    public static void start(MinecraftServer server, TardisData data, ControlSequenceRecipe recipe, int initialStep) {
        data.setConsoleSequenceId(recipe.id().toString());
        // Negative values are clamped to 0, but a value past the end is kept; tryBeginFromStarter
        // relies on that to spot a sequence with nothing left to click.
        data.setConsoleSequenceStep(Math.max(0, initialStep));
        // The deadline is now plus the configured timeout. onControl refreshes it on each advance,
        // and expireIfNeeded clears the sequence once it passes.
        data.setConsoleSequenceUntil(server.overworld().getGameTime()
                + TardisConfig.CONSOLE_SEQUENCE_TIMEOUT_TICKS.get());
        TardisSavedData.get(server.overworld()).setDirty();
        if (isActive(data)) announceBegun(server, data, recipe);
    }

    public static void clear(MinecraftServer server, TardisData data) {
        // Computed before the reset, because recipe(data) no longer resolves the ending recipe
        // once the id is set to "NONE". Any end of a "materialise" sequence (completion, wrong
        // control, timeout or abort) retries landing unless a handbrake is pending.
        ControlSequenceRecipe ending = recipe(data);
        boolean retryLanding = ending != null && "materialise".equals(ending.id().getPath())
                && !data.pendingHandbrake();
        data.setConsoleSequenceId("NONE");
        data.setConsoleSequenceStep(0);
        data.setConsoleSequenceUntil(0L);
        TardisSavedData.get(server.overworld()).setDirty();
        // If resumeLandingSequence reaches clear again, the flag stops a nested resume; finally
        // resets it even when the call throws.
        if (retryLanding && !resumingLanding) {
            resumingLanding = true;
            try {
                TardisFlightManager.resumeLandingSequence(server, data);
            } finally {
                resumingLanding = false;
            }
        }
    }

    /**
     * Static, so it is shared by every TARDIS on the server and only set while a resume call is in
     * progress.
     */
    private static boolean resumingLanding = false;

    /** Clears the sequence if one is active. */
    public static void abort(MinecraftServer server, ServerPlayer player, TardisData data, ConsoleControlId clicked) {
        if (!isActive(data)) return;
        clear(server, data);
    }

    // ---- dispatch ----

    /**
     * Called after a control was actuated. Returns true if the click is consumed
     * (wrong control / wrong CSR fix / sequence step) so no normal action handling should continue.
     * {@code appliedOk} = the underlying action succeeded.
     */
    public static boolean onControl(MinecraftServer server, ServerPlayer player, TardisData data,
                                    ConsoleControlId id, boolean appliedOk) {
        // Expiring first means a click after the deadline sees no recipe and falls through to the
        // control's normal action.
        expireIfNeeded(server, data);

        if (data.consoleCsrControl() != null && !data.consoleCsrControl().isBlank()) {
            // A correct CSR click returns false so the control still acts; a wrong one is
            // penalised and consumed.
            return handleCsr(server, player, data, id);
        }

        ControlSequenceRecipe recipe = recipe(data);
        if (recipe == null) return false;

        List<ConsoleControlId> stepIds = steps(data);
        // Parallel to stepIds: spec.get(i) holds the requirement for the control at
        // stepIds.get(i).
        List<ControlSequenceRecipe.Step> spec = resolvedSpec(data, recipe, stepIds);

        int i = data.consoleSequenceStep();
        if (i < 0 || i >= stepIds.size()) {
            // Stale state: clear it and let the control act normally.
            clear(server, data);
            return false;
        }

        ConsoleControlId expected = stepIds.get(i);
        // A wrong control drains artron and abandons the whole sequence. The click is consumed, so
        // that control's normal action does not run.
        if (id != expected) {
            sting(player, data, id);
            clear(server, data);
            return true;
        }
        if (!appliedOk) {
            // Action failed - don't advance; stay on the same step.
            return true;
        }
        // For example, a HANDBRAKE step requiring "off" while the handbrake is still engaged keeps
        // the index where it is.
        if (!stepSatisfied(server, data, spec.get(i))) {
            // Not yet on/ready - keep waiting (lock doors, brakes/power/alarms/circuit, navcom coords).
            if (expected == ConsoleControlId.LOCK && !TardisAccessApi.allDoorsShut(server, data)) {
                say(player, Component.translatable("gallifreys_legacy.console.control.lock.doors"), true);
            }
            return true;
        }
        // Listeners get the current index i and may cancel. Cancelling leaves the step and
        // deadline untouched, so the same control can be clicked again.
        LiveTardis ship = TardisSessions.open(server, data);
        ShipEvents.SequenceBefore stepBefore =
                new ShipEvents.SequenceBefore(ship, ActionSource.sequence(), recipe.id(), i);
        NeoForge.EVENT_BUS.post(stepBefore);
        if (stepBefore.isCanceled()) return true;

        int next = i + 1;
        // With three steps, a correct click at index 2 reaches next = 3, which is at least the
        // size, so the complete action runs.
        if (next >= stepIds.size()) {
            // Last step -> run the complete action.
            boolean ok = ConsoleSequenceActions.execute(server, player, data, recipe.complete());
            // If the action fails, the state stays on the last step with its old deadline, so the
            // next click on that control retries the action. SequenceAfter is posted only on
            // success, after clear, with the last index.
            if (ok) {
                // An API press has no player to play the sequence sound at.
                if (player != null) ConsoleControlSounds.playSequence(player.level(), player.blockPosition(),
                        data, recipe.complete());
                clear(server, data);
                NeoForge.EVENT_BUS.post(
                        new ShipEvents.SequenceAfter(ship, ActionSource.sequence(), recipe.id(), i));
            }
            // Marks dirty in both outcomes so any changes made inside execute are saved.
            TardisSavedData.get(server.overworld()).setDirty();
        } else {
            // With three steps, a correct click at index 1 stores 2 and restarts the timeout.
            // SequenceAfter then carries the new index, not the one just finished.
            data.setConsoleSequenceStep(next);
            data.setConsoleSequenceUntil(server.overworld().getGameTime()
                    + TardisConfig.CONSOLE_SEQUENCE_TIMEOUT_TICKS.get());
            TardisSavedData.get(server.overworld()).setDirty();
            NeoForge.EVENT_BUS.post(
                    new ShipEvents.SequenceAfter(ship, ActionSource.sequence(), recipe.id(), next));
        }
        return true;
    }

    // ---- sequence starters ----

    /**
     * If no sequence is active and {@code starter} starts a sequence for the current flight state,
     * begin that sequence. Returns true when one was started.
     */
    public static boolean tryBeginFromStarter(MinecraftServer server, ServerPlayer player, TardisData data,
                                              ConsoleControlId starter, ConsoleClick click) {
        // A second sequence is never started over a running one.
        if (isActive(data)) return false;
        ControlSequenceRecipe recipe = findStarter(data, starter, click);
        if (recipe == null) return false;
        // Only recipes whose complete name is in isSequencedComplete can be started from a click.
        if (!isSequencedComplete(recipe.complete())) return false;
        // "materialise" also needs the landing window to be open at the current overworld time.
        if ("materialise".equals(recipe.id().getPath())
                && !TardisFlightManager.landingWindowOpen(data, server.overworld().getGameTime())) {
            return false;
        }
        List<ConsoleControlId> stepIds = overrideOr(data, recipe);
        // A TELEPATHIC starter always begins at 0, so the first listed control must still be
        // clicked. Otherwise, if the starter is also the first step, that click counts: starter
        // HANDBRAKE with steps [HANDBRAKE, DEMAT_CIRCUIT] begins at 1 and expects DEMAT_CIRCUIT.
        int initial = starter == ConsoleControlId.TELEPATHIC ? 0
                : (!stepIds.isEmpty() && stepIds.get(0) == starter ? 1 : 0);
        start(server, data, recipe, initial);
        // With one step that was the starter (1 ≥ 1) or no steps (0 ≥ 0), the complete action runs
        // at once. On failure the index stays past the end, so the next onControl clears it as
        // stale. True is returned either way.
        if (initial >= stepIds.size()) {
            boolean ok = ConsoleSequenceActions.execute(server, player, data, recipe.complete());
            if (ok) {
                if (player != null) ConsoleControlSounds.playSequence(player.level(), player.blockPosition(), data, recipe.complete());
                clear(server, data);
            }
        }
        return true;
    }

    @Nullable
    public static ControlSequenceRecipe findStarter(TardisData data, ConsoleControlId starter, ConsoleClick click) {
        // The first registry match wins, so registry order decides between recipes with
        // overlapping starters. Recipes with no starters can never begin from a click.
        boolean flying = data.isFlying();
        for (ControlSequenceRecipe r : ControlSequenceRegistry.all()) {
            if (r.starters().isEmpty()) continue;
            if (r.inFlight() != flying) continue;
            if (!r.starters().contains(starter)) continue;
            String path = r.id().getPath();
            // power_up needs a right click and power_down anything else; other recipes accept
            // either.
            if (("power_up".equals(path) && !click.right())
                    || ("power_down".equals(path) && click.right())) continue;
            return r;
        }
        return null;
    }

    /** Server tick: deferred cancels, sequence timeouts and the CSR scheduler. */
    public static void tick(MinecraftServer server) {
        // Deferred cancels are flushed before any expiry or CSR work on this tick.
        ConsoleControlHandler.flushDeferredCancels(server);
        // A single overworld clock serves as the time base for every TARDIS's deadlines.
        long now = server.overworld().getGameTime();
        for (TardisData data : TardisSavedData.get(server.overworld()).all().values()) {
            expireIfNeeded(server, data);
            tickCsr(server, data, now);
        }
    }

    // ---- glow ----

    /** Highlights the next expected control on the console at {@code pos}. */
    public static void glow(ServerLevel level, BlockPos pos, TardisData data) {
        // While a flight dance is active it owns the console, so no sequence highlight is sent.
        if (FlightDanceEngine.active(data))
            return;
        ConsoleControlId next = nextControl(data);
        if (next == null) return;
        // Only a console block entity at pos is highlighted; any other block is ignored.
        if (level.getBlockEntity(pos) instanceof TardisConsoleBlockEntity be) be.highlight(next);
    }

    // ---- internals ----

    private static List<ControlSequenceRecipe.Step> resolvedSpec(TardisData data, ControlSequenceRecipe recipe,
                                                                  List<ConsoleControlId> stepIds) {
        // Any non-null override, even an empty one, produces plain steps built from stepIds with
        // no require strings.
        if (data.consoleSequenceOverride(recipe.id().toString()) == null) return recipe.steps();
        List<ControlSequenceRecipe.Step> out = new ArrayList<>();
        for (ConsoleControlId id : stepIds) out.add(ControlSequenceRecipe.Step.of(id));
        return out;
    }

    /**
     * Same choice as steps(data), but for a recipe passed in, before its id has been stored on
     * data.
     */
    private static List<ConsoleControlId> overrideOr(TardisData data, ControlSequenceRecipe recipe) {
        List<ConsoleControlId> override = data.consoleSequenceOverride(recipe.id().toString());
        return (override != null && !override.isEmpty()) ? override : recipe.controlSteps();
    }

    /** Does this control, clicked this way, match the current sequence step. */
    public static boolean sequenceStepMatches(TardisData data, ConsoleControlId id, ConsoleClick click) {
        // Never matches while a CSR prompt is pending, which mirrors the priority in onControl.
        if (data.consoleCsrControl() != null && !data.consoleCsrControl().isBlank()) return false;
        if (!isActive(data) || nextControl(data) != id) return false;
        ControlSequenceRecipe recipe = recipe(data);
        if (recipe == null) return false;
        List<ConsoleControlId> stepIds = steps(data);
        int i = data.consoleSequenceStep();
        if (i < 0 || i >= stepIds.size()) return false;
        List<ControlSequenceRecipe.Step> spec = resolvedSpec(data, recipe, stepIds);
        // If the spec is shorter than the step list, any click on the right control matches.
        if (i >= spec.size()) return true;
        String req = spec.get(i).require() == null ? "" : spec.get(i).require().toLowerCase();
        if (req.isBlank()) return true;
        // "on" and "engaged" want a right click. Any other non-blank value, such as "off", wants a
        // non-right click.
        boolean wantOn = "on".equals(req) || "engaged".equals(req);
        return click.right() == wantOn;
    }

    private static boolean stepSatisfied(MinecraftServer server, TardisData data,
                                          ControlSequenceRecipe.Step step) {
        // Compares live ship state to the required state. Any value other than "on" or "engaged"
        // is treated as off.
        String req = step.require() == null ? "" : step.require().toLowerCase();
        if (req.isBlank()) return extra(data, step.control());
        boolean on = "on".equals(req) || "engaged".equals(req);
        return switch (step.control()) {
            case LOCK -> data.locked() == on
                    && (!on || TardisAccessApi.allDoorsShut(server, data));
            case LOCKING_DOWN -> data.consoleLockingDown() == on;
            case HANDBRAKE -> data.consoleHandbrake() == on;
            case MASTER_POWER -> data.consolePowerOn() == on;
            case ALARMS -> data.consoleAlarms() == on;
            case DEMAT_CIRCUIT -> data.consoleDematPrimed() == on;
            case SHIELDS -> data.consoleShields() == on;
            // Repair counts as on whether it is only primed or already in progress.
            case REPAIR -> (data.hull().repairPrimed || data.hull().repairing) == on;
            case HADS -> data.consoleHads() == on;
            case LIFE_SUPPORT -> data.consoleLifeSupport() == on;
            case TRANSLATOR -> data.consoleTranslator() == on;
            default -> extra(data, step.control());
        };
    }

    /** Controls with no on/off concept: navcom needs real coordinates. Others pass once a click happens. */
    private static boolean extra(TardisData data, ConsoleControlId id) {
        return switch (id) {
            // NAVCOM passes only once both a destination dimension and a position are set, whether
            // or not a require string is present.
            case NAVCOM -> data.destinationDimension() != null && data.destinationPos() != null;
            default -> true;
        };
    }

    /** Active CSR - the correct control clears it; anything else stings. */
    private static boolean handleCsr(MinecraftServer server, ServerPlayer player, TardisData data,
                                     ConsoleControlId id) {
        ConsoleControlId expected = ConsoleControlId.byName(data.consoleCsrControl());
        if (id == expected) {
            // A correct click clears the prompt without any penalty. A wrong click leaves it
            // pending until its window runs out.
            data.setConsoleCsrControl("");
            data.setConsoleCsrUntil(0L);
            TardisSavedData.get(server.overworld()).setDirty();
            say(player, Component.translatable("gallifreys_legacy.console.csr.cleared", id.displayName()), true);
            return false;
        }
        sting(player, data, id);
        return true;
    }

    private static void tickCsr(MinecraftServer server, TardisData data, long now) {
        // When flight events are disabled, a prompt already stored is left as it is.
        if (!TardisConfig.CONSOLE_FLIGHT_EVENTS.get()) return;
        // Outside unstabilised mode, a pending prompt is dropped with no penalty.
        if (data.flightControlMode() != FlightControlMode.UNSTABILISED) {
            if (!data.consoleCsrControl().isEmpty()) {
                data.setConsoleCsrControl("");
                data.setConsoleCsrUntil(0L);
            }
            return;
        }
        if (data.flightState() != TardisData.FlightState.IN_FLIGHT) return;

        if (!data.consoleCsrControl().isEmpty()) {
            // Once the window has passed, the prompt counts as missed; otherwise nothing new is
            // scheduled while one is pending.
            if (now > data.consoleCsrUntil()) missCsr(server, data);
            return;
        }
        int interval = TardisConfig.CONSOLE_CSR_INTERVAL_TICKS.get();
        // An interval of zero or less disables scheduling.
        if (interval <= 0) return;
        // Offsetting by the ship id staggers ships. With interval 200 and low bits 50, a prompt
        // fires when now % 200 is 150.
        if ((now + data.id().getLeastSignificantBits()) % interval != 0L) return;

        List<ConsoleControlId> pool = new ArrayList<>();
        // Each recipe's csrPool is added, so a control listed by several recipes is picked more
        // often.
        for (ControlSequenceRecipe r : ControlSequenceRegistry.all()) pool.addAll(r.csrPool());
        if (pool.isEmpty()) return;
        // floorMod keeps the index within 0 to size-1 even when the XOR result is negative.
        ConsoleControlId pick = pool.get(Math.floorMod((int) (now ^ data.id().hashCode()), pool.size()));
        // Stored as the serialized name and read back with byName in nextControl and handleCsr.
        data.setConsoleCsrControl(pick.getSerializedName());
        data.setConsoleCsrUntil(now + TardisConfig.CONSOLE_CSR_WINDOW_TICKS.get());
        TardisSavedData.get(server.overworld()).setDirty();
    }

    private static void missCsr(MinecraftServer server, TardisData data) {
        data.setConsoleCsrControl("");
        data.setConsoleCsrUntil(0L);
        // A missed prompt drains the same configured artron amount as a wrong click and delays
        // arrival by 100 ticks, keeping the departure time.
        data.consumeArtronUpTo(TardisConfig.CONSOLE_WRONG_CONTROL_ARTRON.get());
        data.setFlightTiming(data.flightDeparture(), data.flightArrival() + 100L);
        TardisSavedData.get(server.overworld()).setDirty();
    }

    /** True when a {@code complete} name is one of the sequenced actions. */
    static boolean isSequencedComplete(String complete) {
        if (complete == null || complete.isBlank()) return false;
        // Matching ignores case; null or blank names are never sequenced.
        return switch (complete.toLowerCase()) {
            case "takeoff", "land", "fast_return", "refuel", "emergency", "power_up", "power_down" -> true;
            default -> false;
        };
    }

    private static void expireIfNeeded(MinecraftServer server, TardisData data) {
        long until = data.consoleSequenceUntil();
        // An until of 0, which clear writes, means no deadline; expiry needs the time to be
        // strictly past it.
        if (until > 0 && server.overworld().getGameTime() > until && isActive(data)) {
            clear(server, data);
        }
    }

    private static void announceBegun(MinecraftServer server, TardisData data,
                                      @Nullable ControlSequenceRecipe recipe) {
        // Only players standing in the interior dimension see the message, whose inner key is
        // built from the recipe path.
        ResourceKey<Level> interior = data.interiorDimension();
        if (interior == null || recipe == null) return;
        Component msg = Component.translatable("gallifreys_legacy.console.sequence.begun",
                Component.translatable("gallifreys_legacy.console.sequence." + recipe.id().getPath()));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (interior.equals(p.level().dimension())) say(p, msg, true);
        }
    }

    private static void say(@Nullable ServerPlayer player, Component message, boolean actionBar) {
        // A null player, as with an API press, is skipped silently.
        if (player != null) player.displayClientMessage(message, actionBar);
    }

    /** Wrong-control penalty: drains artron and plays the fail effect. */
    private static void sting(ServerPlayer player, TardisData data, ConsoleControlId clicked) {
        // Artron is drained even without a player; the fail sound plays only when a player is in a
        // server level.
        data.consumeArtronUpTo(TardisConfig.CONSOLE_WRONG_CONTROL_ARTRON.get());
        if (player != null && player.level() instanceof ServerLevel sl) {
            ConsoleControlSounds.play(sl, player.blockPosition(), data, clicked,
                    ConsoleControlSounds.Mode.FAIL, null);
        }
    }
}
