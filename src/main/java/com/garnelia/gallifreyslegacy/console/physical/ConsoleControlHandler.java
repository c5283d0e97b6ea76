/*
 * Runs one console control press on the server for the TARDIS whose interior holds the console.
 * handle checks the control's level, console block, binding and operator rights, and lets an open
 * console session take the click before calling run. run passes the press through gates in a fixed
 * order: duplicate suppression, power, sequence cancel, the configured CSR control, the flight
 * dance, flight gating, latched controls, cloak, door-while-waiting-for-lock and out-of-order
 * presses. Only after those does it call apply, advance or start a control sequence, mark the
 * saved data dirty, sync monitor viewers, play a sound and animate the console. Two pieces of
 * static state span presses: the per-player RecentPress map and the DEFERRED list of delayed
 * out-of-order reports, which flushDeferredCancels drains on a later tick.
 */
package com.garnelia.gallifreyslegacy.console.physical;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.api.flight.ControlMode;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.chronology.ChronologyIndex;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.ConsoleMonitor;
import com.garnelia.gallifreyslegacy.console.ConsolePanel;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.flight.FlightDanceEngine;
import com.garnelia.gallifreyslegacy.flight.SpaceTimeThrottle;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * Executes one console control against the console simulator.
 *
 * <p>Every click that survives the {@link ConsoleControlEntity} layer
 * lands here. The handler:</p>
 *
 * <ol>
 *   <li>Resolves the {@code TardisData} by walking the interior
 *       dimension back to its instance via
 *       {@code TardisSavedData.byInteriorDimension}.</li>
 *   <li>Runs the mechanical side-effect for the control on the
 *       server (mutate {@code TardisData}, set the destination,
 *       switch dimensions, toggle the scanner view, …).</li>
 *   <li>Hands off to
 *       {@link ControlSequenceEngine#onControl} so any open
 *       sequence advances, and re-highlights the panel.</li>
 *   <li>Plays the matching control sound at the pressed control.</li>
 * </ol>
 */
public final class ConsoleControlHandler {

    /** Increment steps cycled by the increment control; sneaking
     *  advances two slots at once. */
    private static final int[] INCREMENTS = { 1, 10, 100, 1000, 10000 };

    /**
     * Static-only holder; it is never instantiated.
     */
    private ConsoleControlHandler() {}

    /**
     * Validates the console block and the operator, then dispatches to
     * {@link #run}.
     */
    public static void handle(ServerPlayer player, ConsoleControlEntity entity, ConsoleClick click) {
        // The control's own level holds the console, also for an API press by a player elsewhere.
        if (!(entity.level() instanceof ServerLevel level)) return;
        // The server reaches the overworld, where the TARDIS saved data and game time are kept.
        MinecraftServer server = level.getServer();

        BlockPos consolePos = entity.consolePos();
        // If the block at the recorded console position is no longer a console, the control entity
        // is orphaned, so it removes itself instead of acting.
        if (!(level.getBlockEntity(consolePos) instanceof TardisConsoleBlockEntity)) {
            entity.discard();
            return;
        }

        // The interior dimension key maps back to one TARDIS record; an empty result means this
        // interior has no TARDIS bound to it.
        TardisData data = TardisSavedData.get(server.overworld())
                .byInteriorDimension(level.dimension()).orElse(null);
        if (data == null) {
            player.displayClientMessage(Component.translatable("gallifreys_legacy.message.console.unbound"), true);
            return;
        }
        // The refusal text depends on the isomorphic flag: an isomorphic console gets its own
        // message, any other refusal the not-pilot error.
        if (!KeyAuth.canOperate(player, data)) {
            Component reason = Component.translatable(data.isomorphic()
                    ? "gallifreys_legacy.message.console.isomorphic"
                    : "gallifreys_legacy.command.error.not_pilot");
            player.displayClientMessage(reason, true);
            return;
        }

        // An open console session consumes the click instead of the
        // control's usual effect.
        if (ConsoleSessionBridge.dispatch(player, entity, click, data)) return;

        // The entity's own block position becomes the sound origin, and the entity is passed on so
        // the flight-dance engine can use it.
        run(player, level, entity.blockPosition(), consolePos, data, entity.control(), click, entity);
    }

    /**
     * Runs the full console-control pipeline for one press: duplicate
     * suppression, power and sequence gating, flight gating, the control's
     * own effect, sequence advance, sound and console animation.
     *
     * <p>{@code player} may be {@code null}; messages are then skipped.
     * {@code consolePos} may be {@code null} when there is no console
     * block to animate or re-highlight. {@code at} is where the sound is
     * emitted.</p>
     */
    public static void run(@Nullable ServerPlayer player, ServerLevel level, BlockPos at,
                           @Nullable BlockPos consolePos, TardisData data, ConsoleControlId id,
                           ConsoleClick click, @Nullable ConsoleControlEntity entity) {
        // The overworld's game time serves as the single tick clock for duplicate detection and
        // deferred cancels, whatever level the console is in.
        MinecraftServer server = level.getServer();

        // Idempotence: swallow a duplicate press within the same tick, and
        // a re-press that would cancel the open sequence after the same
        // control already advanced it.
        long tick = server.overworld().getGameTime();
        // The control the open sequence waits for, or null; the power gate, the swallow check and
        // several branches below all compare against it.
        ConsoleControlId expected = ControlSequenceEngine.nextControl(data);
        // Sneak plus secondary is never swallowed, so a cancel always gets through. The third
        // argument is true while a sequence is open and this press is not its expected step.
        // Example: THROTTLE pressed twice by one player in tick 500 drops the second press.
        if (click != ConsoleClick.SNEAK_SECONDARY
                && RecentPress.swallow(player, id, tick,
                ControlSequenceEngine.isActive(data) && expected != null && id != expected)) return;
        // Recorded after the swallow check, so swallow compares against the previous press rather
        // than this one; a new record always starts with advanced false.
        RecentPress.note(player, id, tick);

        // Every control needs console power — except the ones that
        // restore it, plus the current sequence step.
        if (!data.consolePowerOn()
                && id != ConsoleControlId.MASTER_POWER && id != ConsoleControlId.REPAIR
                && id != expected) {
            // Example: with power off and the sequence expecting DOOR, a DOOR press continues
            // while a THROTTLE press stops here with the power-off message.
            say(player, Component.translatable("gallifreys_legacy.console.power.off"), true);
            return;
        }

        // Sneak + secondary click cancels the open sequence, in or out
        // of flight.
        if (ControlSequenceEngine.isActive(data) && click == ConsoleClick.SNEAK_SECONDARY) {
            // The abort receives the pressed id; the save flag and re-highlight follow so the
            // cancelled state persists and the console shows the new expected step, possibly none.
            ControlSequenceEngine.abort(server, player, data, id);
            TardisSavedData.get(server.overworld()).setDirty();
            ConsoleControlSounds.play(level, at, data, id,
                    ConsoleControlSounds.Mode.CANCEL, click);
            if (consolePos != null && level.getBlockEntity(consolePos) instanceof TardisConsoleBlockEntity be) {
                be.highlight(ControlSequenceEngine.nextControl(data));
            }
            return;
        }

        // The configured CSR control only feeds the sequence engine; it
        // has no direct effect of its own.
        boolean csr = data.consoleCsrControl() != null
                && !data.consoleCsrControl().isBlank();
        // The configured name is resolved to a control id on every press; the engine is told the
        // press had no effect of its own.
        if (csr && id == ConsoleControlId.byName(data.consoleCsrControl())) {
            ControlSequenceEngine.onControl(server, player, data, id, false);
            TardisSavedData.get(server.overworld()).setDirty();
            ConsoleControlSounds.play(level, at, data, id,
                    ConsoleControlSounds.Mode.ACTION, click);
            if (consolePos != null && level.getBlockEntity(consolePos) instanceof TardisConsoleBlockEntity be) {
                be.highlight(ControlSequenceEngine.nextControl(data));
            }
            return;
        }

        // Clicks that belong to the flight dance are consumed by its engine.
        if (FlightDanceEngine.handleClick(server, level, data, entity, at, id, click)) return;

        // Gating only applies in flight; a refused press ends here with a fail sound.
        if (data.isFlying() && !flightAllows(data, id, click, server.overworld().getGameTime())) {
            // A control damaged in the flight dance fails quietly, without the out-of-sequence
            // punishment.
            if (data.isFlightDanceDamaged(id.getSerializedName())) {
                say(player, Component.translatable("gallifreys_legacy.console.dance.damaged",
                        id.displayName()), true);
                ConsoleControlSounds.play(level, at, data, id, ConsoleControlSounds.Mode.FAIL, click);
                return;
            }
            // These five controls count as severe, which picks the harsher punishment and the
            // crisis message; any other refused control gets the locked message.
            boolean severe = id == ConsoleControlId.HANDBRAKE || id == ConsoleControlId.DEMAT_CIRCUIT
                    || id == ConsoleControlId.STABILISERS || id == ConsoleControlId.THROTTLE
                    || id == ConsoleControlId.LOCKING_DOWN;
            TardisFlightManager.punishOutOfSequence(server, data, severe);
            String key = severe ? "gallifreys_legacy.console.control.flight.crisis"
                    : "gallifreys_legacy.console.control.flight.locked";
            say(player, Component.translatable(key, id.displayName()), true);
            ConsoleControlSounds.play(level, at, data, id, ConsoleControlSounds.Mode.FAIL, click);
            return;
        }

        // Pressing a latched control into the state it already holds
        // runs no effect. If it is the open sequence's expected step it
        // still advances the sequence.
        if (ConsoleControlSounds.latchAlreadySet(level, data, id, click)) {
            if (ControlSequenceEngine.isActive(data) && id == expected) {
                // The step is read before and after onControl; only a real increase marks the
                // press as advanced, which also drops a deferred cancel queued in the same tick.
                int stepBefore = data.consoleSequenceStep();
                ControlSequenceEngine.onControl(server, player, data, id, true);
                if (data.consoleSequenceStep() > stepBefore) RecentPress.markAdvanced(player);
                TardisSavedData.get(server.overworld()).setDirty();
                // Pushes the changed TARDIS state to anyone viewing its monitor.
                ConsoleMonitor.syncViewers(server, data.id());
                if (consolePos != null
                        && level.getBlockEntity(consolePos) instanceof TardisConsoleBlockEntity be) {
                    be.highlight(ControlSequenceEngine.nextControl(data));
                    // The console animates the control to the clicked side even though no effect
                    // ran.
                    be.playControl(id, click.right());
                }
                return;
            }
            // The message follows the click side: secondary reports already on, primary already
            // off.
            String key = click.right() ? "gallifreys_legacy.console.control.already.on"
                    : "gallifreys_legacy.console.control.already.off";
            say(player, Component.translatable(key, id.displayName()), true);
            ConsoleControlSounds.play(level, at, data, id, ConsoleControlSounds.Mode.FAIL, click);
            return;
        }

        // The cloak toggle works standalone: apply it immediately unless
        // it is the open sequence's next step, in which case it falls
        // through to advance the sequence.
        if (id == ConsoleControlId.CLOAK
                && !(ControlSequenceEngine.isActive(data) && expected == ConsoleControlId.CLOAK)) {
            // The apply result picks the sound and whether the lever animates; the saved data is
            // marked dirty and viewers synced either way.
            boolean applied = apply(server, player, data, id, click);
            TardisSavedData.get(server.overworld()).setDirty();
            ConsoleMonitor.syncViewers(server, data.id());
            ConsoleControlSounds.play(level, at, data, id,
                    applied ? ConsoleControlSounds.Mode.ACTION
                            : ConsoleControlSounds.Mode.FAIL, click);
            if (consolePos != null && level.getBlockEntity(consolePos) instanceof TardisConsoleBlockEntity be) {
                be.highlight(ControlSequenceEngine.nextControl(data));
                // The cloak pose follows the stored cloak state after apply, not the click side.
                if (applied) be.playControl(id, data.consoleCloak());
            }
            return;
        }

        // A sequence is open, or a CSR control is configured.
        boolean sequenced = ControlSequenceEngine.isActive(data)
                || (data.consoleCsrControl() != null && !data.consoleCsrControl().isBlank());
        // While the sequence waits for the lock, the door may still be
        // operated without disturbing it.
        if (sequenced && expected == ConsoleControlId.LOCK && id == ConsoleControlId.DOOR) {
            // The door runs its own effect here, but the sequence is not told, and the highlight
            // stays on the expected LOCK step.
            boolean applied = apply(server, player, data, id, click);
            TardisSavedData.get(server.overworld()).setDirty();
            ConsoleMonitor.syncViewers(server, data.id());
            ConsoleControlSounds.play(level, at, data, id,
                    applied ? ConsoleControlSounds.Mode.ACTION
                            : ConsoleControlSounds.Mode.FAIL, click);
            if (consolePos != null && level.getBlockEntity(consolePos) instanceof TardisConsoleBlockEntity be) {
                be.highlight(expected);
                if (applied) be.playControl(id, click.right());
            }
            return;
        }
        // Any other wrong control while a sequence waits is reported to the engine as an
        // out-of-order press.
        if (sequenced && expected != null && id != expected) {
            // A primary click is deferred to the next tick so that a
            // same-tick press that advances the sequence can drop it.
            if (click.left() && player != null) {
                // Queued under the current tick; flushDeferredCancels reports it on a later tick
                // unless markAdvanced drops it first because the same player advanced the sequence
                // in this tick.
                RecentPress.deferCancel(player, data, id, tick);
                return;
            }
            // Secondary clicks, and presses with no player, are reported straight away with
            // applied false.
            ControlSequenceEngine.onControl(server, player, data, id, false);
            TardisSavedData.get(server.overworld()).setDirty();
            if (consolePos != null && level.getBlockEntity(consolePos) instanceof TardisConsoleBlockEntity be) {
                be.highlight(ControlSequenceEngine.nextControl(data));
            }
            return;
        }

        // An analog control that is the sequence's expected step counts
        // as applied without running its own effect.
        boolean sequenceGesture = sequenced && id == expected
                && ConsoleControlSounds.kind(id) == ConsoleControlSounds.Kind.ANALOG;

        // The || short-circuits, so an analog sequence gesture never runs apply.
        boolean applied = sequenceGesture || apply(server, player, data, id, click);
        // Opening the scanner is a display request, not a mechanical
        // change; it is acknowledged but does not advance an open sequence.
        boolean openedLocator = id == ConsoleControlId.TELEPATHIC;
        // With a sequence in play the press is reported with its apply result; with none, an
        // applied press or the scanner opening may start a sequence through tryBeginFromStarter.
        if (sequenced && !openedLocator) {
            int stepBefore = data.consoleSequenceStep();
            ControlSequenceEngine.onControl(server, player, data, id, applied);
            if (data.consoleSequenceStep() > stepBefore) RecentPress.markAdvanced(player);
        } else if (!sequenced && (applied || openedLocator)) {
            // Runs only when no sequence is open and no CSR control is configured.
            ControlSequenceEngine.tryBeginFromStarter(server, player, data, id, click);
        }
        TardisSavedData.get(server.overworld()).setDirty();
        ConsoleMonitor.syncViewers(server, data.id());

        // Opening the scanner counts as acknowledged even though apply returned false for it.
        boolean acknowledged = applied || openedLocator;
        ConsoleControlSounds.play(level, at, data, id,
                acknowledged ? ConsoleControlSounds.Mode.ACTION
                        : ConsoleControlSounds.Mode.FAIL, click);
        if (consolePos != null && level.getBlockEntity(consolePos) instanceof TardisConsoleBlockEntity be) {
            be.highlight(ControlSequenceEngine.nextControl(data));
            // The cloak shows its stored state; every other control poses to the click side.
            boolean poseOn = id == ConsoleControlId.CLOAK ? data.consoleCloak() : click.right();
            // A sequence gesture gets the acknowledge animation; any other acknowledged press
            // plays the ordinary control animation.
            if (acknowledged && sequenceGesture) be.acknowledgeControl(id, poseOn);
            else if (acknowledged) be.playControl(id, poseOn);
        }
    }

    // ── Re-press guard ─────────────────────────────────────────────
    // Remembers each player's last press so duplicates can be swallowed,
    // and whether it advanced the sequence, which drops a deferred
    // cancel queued in the same tick.
    private static final class RecentPress {
        /**
         * Latest press per player, keyed by UUID; each note replaces the previous entry.
         */
        private static final Map<UUID, RecentPress> BY_PLAYER = new HashMap<>();
        private final ConsoleControlId control;
        private final long tick;
        /**
         * Final, so markAdvanced records an advance by storing a new RecentPress with the same
         * control and tick.
         */
        private final boolean advanced;

        private RecentPress(ConsoleControlId control, long tick, boolean advanced) {
            this.control = control;
            this.tick = tick;
            this.advanced = advanced;
        }

        /**
         * A press with no player is never swallowed, and neither is a player's first press.
         */
        static boolean swallow(@Nullable ServerPlayer player, ConsoleControlId id, long tick, boolean unsequencedDuringSequence) {
            if (player == null) return false;
            RecentPress prev = BY_PLAYER.get(player.getUUID());
            if (prev == null) return false;
            // Age is the tick gap from the player's previous press.
            long age = tick - prev.tick;
            if (age == 0L) {
                // In the same tick, a repeat of the same control, or any non-expected control
                // during a sequence, is dropped.
                if (prev.control == id || unsequencedDuringSequence) return true;
            }
            // A repeat of a press that already advanced the sequence would
            // otherwise count as an out-of-order press.
            return unsequencedDuringSequence && prev.advanced && prev.control == id;
        }

        static void note(@Nullable ServerPlayer player, ConsoleControlId id, long tick) {
            if (player == null) return;
            // Overwrites any earlier record, clearing its advanced flag.
            BY_PLAYER.put(player.getUUID(), new RecentPress(id, tick, false));
        }

        /**
         * No-op without a player or a recorded press.
         */
        static void markAdvanced(@Nullable ServerPlayer player) {
            if (player == null) return;
            RecentPress prev = BY_PLAYER.get(player.getUUID());
            if (prev == null) return;
            BY_PLAYER.put(player.getUUID(), new RecentPress(prev.control, prev.tick, true));
            // Drops this player's deferred cancels queued in the same tick as the advancing press,
            // so a wrong click and a correct one in one tick only advance.
            for (DeferredCancel cancel : DEFERRED) {
                if (cancel.player.equals(player.getUUID()) && cancel.tick == prev.tick) cancel.drop = true;
            }
        }

        static void deferCancel(ServerPlayer player, TardisData data, ConsoleControlId id, long tick) {
            // At most one deferred cancel per player per tick; later wrong clicks in that tick are
            // ignored.
            for (DeferredCancel cancel : DEFERRED) {
                if (cancel.player.equals(player.getUUID()) && cancel.tick == tick) return;
            }
            // The TARDIS is stored by id so the flush can look it up again later.
            DEFERRED.add(new DeferredCancel(player.getUUID(), data.id(), id, tick));
        }
    }

    /**
     * A pending out-of-order report for one player, TARDIS and control, queued in a given tick.
     */
    private static final class DeferredCancel {
        private final UUID player;
        private final UUID tardis;
        private final ConsoleControlId control;
        private final long tick;
        /**
         * The only mutable field, set in place by markAdvanced to cancel the report.
         */
        private boolean drop;

        private DeferredCancel(UUID player, UUID tardis, ConsoleControlId control, long tick) {
            this.player = player;
            this.tardis = tardis;
            this.control = control;
            this.tick = tick;
        }
    }

    /**
     * One list shared by all players and TARDISes.
     */
    private static final List<DeferredCancel> DEFERRED = new ArrayList<>();

    /**
     * Package-private hook that must be called on later ticks for queued reports to take effect.
     */
    static void flushDeferredCancels(MinecraftServer server) {
        // Skips the game-time lookup when nothing is queued.
        if (DEFERRED.isEmpty()) return;
        long now = server.overworld().getGameTime();
        Iterator<DeferredCancel> it = DEFERRED.iterator();
        while (it.hasNext()) {
            DeferredCancel cancel = it.next();
            // Entries from the current tick or later stay queued, so a same-tick advance can still
            // drop them. Example: a cancel queued at tick 900 is first processed by a flush at
            // tick 901 or later.
            if (cancel.tick >= now) continue;
            // Removed through the iterator before the drop check, so dropped entries are discarded
            // too, and the list can change while it is walked.
            it.remove();
            if (cancel.drop) continue;
            // If the TARDIS is gone, or its sequence has already closed, the report is discarded
            // without effect.
            TardisData data = TardisSavedData.get(server.overworld()).get(cancel.tardis).orElse(null);
            if (data != null && ControlSequenceEngine.isActive(data)) {
                // The player may be offline by now, in which case onControl receives null.
                ServerPlayer player = server.getPlayerList().getPlayer(cancel.player);
                ControlSequenceEngine.onControl(server, player, data, cancel.control, false);
                TardisSavedData.get(server.overworld()).setDirty();
            }
        }
    }

    /**
     * Reports whether a control press would currently pass the power and
     * flight gates, without applying it.
     */
    public static boolean dryRun(MinecraftServer server, TardisData data,
            ConsoleControlId id, ConsoleClick click) {
        // Mirrors run's power gate, calling nextControl directly instead of the cached expected
        // control.
        if (!data.consolePowerOn() && id != ConsoleControlId.MASTER_POWER
                && id != ConsoleControlId.REPAIR
                && ControlSequenceEngine.nextControl(data) != id) return false;
        // On the ground, any press that passes the power gate is allowed; duplicate, latch and
        // sequence checks are not simulated.
        if (!data.isFlying()) return true;
        // In flight, a click the dance engine expects is allowed before flightAllows is consulted.
        if (FlightDanceEngine.expects(data, id, click)) return true;
        return flightAllows(data, id, click, server.overworld().getGameTime());
    }

    /**
     * In flight the cloak is always allowed, and so is a press matching the current sequence step.
     */
    private static boolean flightAllows(TardisData data, ConsoleControlId id,
            ConsoleClick click, long now) {
        if (id == ConsoleControlId.CLOAK) return true;
        if (ControlSequenceEngine.sequenceStepMatches(data, id, click)) return true;
        // Any other press during an open sequence is refused.
        if (ControlSequenceEngine.isActive(data)) return false;
        // With no sequence open, EMERGENCY passes only if it can start one.
        if (id == ConsoleControlId.EMERGENCY
                && ControlSequenceEngine.findStarter(data, id, click) != null) return true;
        // MATERIALISE needs both an open landing window and a sequence it can start; every other
        // control is refused in flight.
        return id == ConsoleControlId.MATERIALISE
                && TardisFlightManager.landingWindowOpen(data, now)
                && ControlSequenceEngine.findStarter(data, id, click) != null;
    }

    /**
     * Mechanical side-effect for one control click. Returns whether
     * the press had a real effect — the engine uses it to decide
     * whether the click should advance an expected sequence step.
     */
    private static boolean apply(MinecraftServer server,
                                 ServerPlayer player,
                                 TardisData data,
                                 ConsoleControlId id,
                                 ConsoleClick click) {
        // A switch expression over the enum must cover every ConsoleControlId, so adding a control
        // requires a case here.
        return switch (id) {
            // Makes no change; it counts as applied only while landed.
            case NAVCOM -> !data.isFlying();
            case MONITOR -> true;
            case SCANNER -> {
                // Flips the scanner view and refreshes the scanner displays to match.
                boolean on = !data.scannerView();
                data.setScannerView(on);
                ScannerViews.refresh(server, data);
                say(player, Component.translatable(on
                        ? "gallifreys_legacy.console.control.scanner.on"
                        : "gallifreys_legacy.console.control.scanner.off"), true);
                yield true;
            }
            case INCREMENT -> {
                // The message reads the increment back after the change.
                nudgeIncrement(data, click);
                say(player, Component.translatable(
                        "gallifreys_legacy.console.control.increment.set",
                        data.consoleIncrement()), true);
                yield true;
            }
            // Each coordinate control moves the destination along one axis by the current
            // increment.
            case COORD_X -> nudge(server, data, player, 1, 0, 0, click);
            case COORD_Y -> nudge(server, data, player, 0, 1, 0, click);
            case COORD_Z -> nudge(server, data, player, 0, 0, 1, click);
            // The secondary side steps the dimension list forward, the primary side back.
            case DIMENSION -> cycleDimension(server, data, player, click.right());
            case DIRECTION -> cycleFacing(data, player, click.right());
            // Both controls run the same registered control use by id.
            case ZIGZAG, RANDOMISER -> ControlUses.run(
                    TardisMod.id("randomise_coordinates"), server, player, data, click);
            case TELEPATHIC -> {
                ConsoleMonitor.selectPanel(data.id(), ConsolePanel.SCANNER);
                ConsoleMonitor.openGui(server, player, data, ConsolePanel.SCANNER);
                // Yields false on purpose; run treats this control as acknowledged through its
                // openedLocator check instead.
                yield false;
            }
            case HELMIC -> { say(player, Component.translatable(
                    "gallifreys_legacy.console.control.helmic.ok"), true); yield true; }
            case THROTTLE -> throttle(server, data, player, click);
            case LOCKING_DOWN -> {
                // Locking down is set from the click side, not toggled.
                boolean next = click.right();
                data.setConsoleLockingDown(next);
                say(player, Component.translatable(next
                        ? "gallifreys_legacy.console.control.locking.on"
                        : "gallifreys_legacy.console.control.locking.off"), true);
                yield true;
            }
            case HANDBRAKE -> handbrake(player, data, click);
            case WIBBLY -> ControlUses.run(TardisMod.id("ack"), server, player, data, click);
            case TREMULATOR -> ControlUses.run(TardisMod.id("calm_shake"), server, player, data, click);
            case STABILISERS -> {
                // The lever side selects between the two modes.
                ControlMode next = click.right() ? ControlMode.STABILISED : ControlMode.UNSTABILISED;
                // Only unstabilised flight is gated by config; stabilised is always allowed.
                if (!TardisConfig.ALLOW_UNSTABILISED_FLIGHT.get()
                        && next == ControlMode.UNSTABILISED) {
                    say(player, Component.translatable("gallifreys_legacy.command.flight.mode.disabled"), true);
                    yield false;
                }
                // The mode is set through the flight API rather than on the data directly.
                TardisFlightApi.setControlMode(server, data.id(), next);
                say(player, Component.translatable(next == ControlMode.STABILISED
                        ? "gallifreys_legacy.console.gui.stabilisers_on"
                        : "gallifreys_legacy.console.gui.stabilisers_off"), true);
                yield true;
            }
            case DEMAT_CIRCUIT -> {
                // The message reads the stored flag back after setting it from the click side.
                data.setConsoleDematPrimed(click.right());
                say(player, Component.translatable(data.consoleDematPrimed()
                        ? "gallifreys_legacy.console.control.demat.on"
                        : "gallifreys_legacy.console.control.demat.off"), true);
                yield true;
            }
            case ANTIGRAV -> ControlUses.run(TardisMod.id("toggle_drift"), server, player, data, click);
            case CHAMELEON -> { ConsoleMonitor.openChameleon(server, player, data); yield true; }
            // These yield false, so a press plays the fail sound unless it is an analog sequence
            // gesture.
            case CAPACITOR, LAMPS, SIEGE -> false;   // decorative instruments
            case FOOD -> false;
            // These controls delegate to ConsoleSequenceActions, whose result decides whether the
            // press counts as applied.
            case DOOR, LOCK -> ConsoleSequenceActions.executeForControl(server, player, data, id, click);
            case ALARMS, PHYSLOCK -> ConsoleSequenceActions.executeForControl(server, player, data, id, click);
            case VORTEX -> ConsoleSequenceActions.executeForControl(server, player, data, id, click);
            case SHIELDS -> ConsoleSequenceActions.executeForControl(server, player, data, id, click);
            case REPAIR, HADS -> ConsoleSequenceActions.executeForControl(server, player, data, id, click);
            case CLOAK -> ConsoleSequenceActions.executeForControl(server, player, data, id, click);
            case ADVENTURE, SPATIAL_DRIVE, LIFE_SUPPORT
                    -> ConsoleSequenceActions.executeForControl(server, player, data, id, click);
            // Acknowledged with a message only; they change nothing here.
            case FAST_RETURN, REFUELER, MATERIALISE, EMERGENCY, SAMPLE, UPGRADE -> {
                say(player, Component.translatable(
                        "gallifreys_legacy.console.control.ack",
                        id.displayName()), true);
                yield true;
            }
            // Each time control moves the chronology target by a different unit: a day of 24000
            // ticks, 1000 ticks, or a single tick.
            case TIME_FLOW -> timeFlow(server, player, data, click, 24000L,
                    "gallifreys_legacy.console.control.timeflow.days");
            case TIME_SENSOR -> timeFlow(server, player, data, click, 1000L,
                    "gallifreys_legacy.console.control.timeflow.hours");
            case TIME_PATH -> timeFlow(server, player, data, click, 1L,
                    "gallifreys_legacy.console.control.timeflow.ticks");
            case STASIS -> ControlUses.run(TardisMod.id("toggle_stasis"), server, player, data, click);
            case LAND_TYPE -> landType(data, player, click);
            case TRANSLATOR -> ConsoleSequenceActions.executeForControl(server, player, data, id, click);
            case MASTER_POWER -> {
                // A full click opens the power panel.
                if (click == ConsoleClick.FULL) {
                    ConsoleMonitor.selectPanel(data.id(), ConsolePanel.POWER);
                    ConsoleMonitor.openGui(server, player, data, ConsolePanel.POWER);
                    yield true;
                }
                // Outside that case a primary click changes nothing yet still yields true.
                if (click.left()) {
                    // A primary click powers the console down only while
                    // master power is the open sequence's next step.
                    if (ControlSequenceEngine.nextControl(data) == ConsoleControlId.MASTER_POWER) {
                        // The exterior block's powered state is synced so it matches the console.
                        data.setConsolePowerOn(false);
                        TardisExteriorBlockEntity.syncPoweredState(server, data);
                        say(player, Component.translatable(
                                "gallifreys_legacy.console.power.off"), true);
                    }
                    yield true;
                }
                // Secondary clicks go to the shared action executor.
                yield ConsoleSequenceActions.executeForControl(server, player, data, id, click);
            }
            case WAYPOINT -> {
                // Selecting the panel before opening the GUI makes the monitor show waypoints.
                ConsoleMonitor.selectPanel(data.id(), ConsolePanel.WAYPOINTS);
                ConsoleMonitor.openGui(server, player, data, ConsolePanel.WAYPOINTS);
                yield true;
            }
            case RECALL -> recall(data, player);
            case HOMING -> homing(server, data, player);
            case DRIFT -> drift(data, player);
            // Relativity shares the throttle handler and its click mapping.
            case RELATIVITY -> throttle(server, data, player, click);
            case EXTERIOR_SCAN -> exteriorScan(server, data, player);
            case THERMO_BUFFER -> ControlUses.run(TardisMod.id("vent_heat"), server, player, data, click);
            case AUDIO -> { ConsoleMonitor.selectPanel(data.id(), ConsolePanel.SOUNDS);
                            ConsoleMonitor.openGui(server, player, data, ConsolePanel.SOUNDS); yield true; }
            // Has no effect here, so a press plays the fail sound.
            case COMMUNICATOR -> false;
            case AIM -> {
                // Aiming requires the scanner view to be on.
                if (!data.scannerView()) {
                    // Without the scanner view on, aiming is refused.
                    say(player, Component.translatable(
                            "gallifreys_legacy.console.control.monitor.dark"), true);
                    yield false;
                }
                // Starts aiming for this player; the lock message follows.
                ScannerViews.beginAim(player, data);
                say(player, Component.translatable(
                        "gallifreys_legacy.console.control.aim.lock"), true);
                yield true;
            }
            // Opens the same panel as TELEPATHIC but yields true, so it can advance or start a
            // sequence like any applied control.
            case MANUAL ->  { ConsoleMonitor.selectPanel(data.id(), ConsolePanel.SCANNER);
                            ConsoleMonitor.openGui(server, player, data, ConsolePanel.SCANNER); yield true; }
        };
    }

    // ── Group helpers ───────────────────────────────────────────────

    private static boolean nudge(MinecraftServer server, TardisData data, ServerPlayer player,
                                 int dx, int dy, int dz, ConsoleClick click) {
        // The destination is filled in first; without a player or a known exterior it can still be
        // missing.
        ensureDestination(data, player);
        if (data.destinationPos() == null) return false;
        // Offset is sign times increment times analog scale on the chosen axis. Example: increment
        // 100, scale 1, sign -1 on COORD_X moves x by -100.
        int sign = click.analogSign();
        int inc = data.consoleIncrement() * click.analogScale();
        BlockPos pos = data.destinationPos().offset(
                dx * sign * inc, dy * sign * inc, dz * sign * inc);
        // Only the position changes; dimension, facing, diagonal and the perp and depth steps are
        // kept.
        data.setPilotDestination(data.destinationDimension(), pos,
                data.destinationFacing(), data.destinationDiagonal(),
                data.destinationPerpStep(), data.destinationDepthStep());
        say(player, Component.translatable(
                "gallifreys_legacy.console.control.coords",
                Component.literal(pos.toShortString())), true);
        return true;
    }

    /**
     * Steps through non-interior levels in the server's level-key order, wrapping at both ends.
     */
    private static boolean cycleDimension(MinecraftServer server, TardisData data, ServerPlayer player, boolean forward) {
        ensureDestination(data, player);
        // Cycle through every level that is not a TARDIS interior.
        List<ResourceKey<Level>> dims = new ArrayList<>();
        for (var key : server.levelKeys()) {
            if (!TardisDimensionHelper.isInteriorDimension(key)) dims.add(key);
        }
        // With only interior levels there is nothing to choose.
        if (dims.isEmpty()) return false;
        var current = data.destinationDimension() != null
                ? data.destinationDimension()
                : (player != null ? player.level().dimension() : server.overworld().dimension());
        // A current dimension missing from the list, such as an interior, counts as index 0 before
        // stepping.
        int idx = dims.indexOf(current);
        if (idx < 0) idx = 0;
        // Example: with three dimensions and the current one at index 2, stepping forward gives
        // floorMod(3, 3) = 0.
        idx = Math.floorMod(idx + (forward ? 1 : -1), dims.size());
        var next = dims.get(idx);
        // Rehome the existing target position into the chosen dimension.
        BlockPos pos = data.destinationPos() != null
                ? data.destinationPos() : (player != null ? player.blockPosition()
                        : BlockPos.ZERO);
        // The position is kept or taken from the fallback; only the dimension changes.
        data.setPilotDestination(next, pos,
                data.destinationFacing(), data.destinationDiagonal(),
                data.destinationPerpStep(), data.destinationDepthStep());
        say(player, Component.translatable(
                "gallifreys_legacy.console.control.dimension.set",
                Component.literal(next.location().toString())), true);
        return true;
    }

    private static boolean cycleFacing(TardisData data, ServerPlayer player, boolean forward) {
        ensureDestination(data, player);
        if (data.destinationPos() == null) return false;
        // Facing and diagonal combine into one of eight segments; a negative stored facing means
        // unset and is read as north.
        int seg = TardisRotation.segmentOf(
                data.destinationFacing() >= 0 ? Direction.from2DDataValue(data.destinationFacing()) : Direction.NORTH,
                data.destinationDiagonal());
        // Example: stepping forward from segment 7 wraps to 0.
        seg = Math.floorMod(seg + (forward ? 1 : -1), 8);
        Direction dir = TardisRotation.facingOf(seg);
        boolean diag = TardisRotation.diagonalOf(seg);
        // Only facing and diagonal change; the position stays.
        data.setPilotDestination(data.destinationDimension(), data.destinationPos(),
                dir.get2DDataValue(), diag, data.destinationPerpStep(), data.destinationDepthStep());
        // The message shows compass degrees for the new facing and diagonal.
        say(player, Component.translatable(
                "gallifreys_legacy.console.control.facing.set",
                Component.literal(String.valueOf(
                        TardisRotation.compassDegreesFromDestination(dir.get2DDataValue(), diag)))), true);
        return true;
    }

    private static boolean throttle(MinecraftServer server, TardisData data, ServerPlayer player, ConsoleClick click) {
        int cur = data.spaceTimeThrottle();
        // A full click jumps to the warp setting, sneak plus secondary drops to 1, and secondary
        // and primary step down or up within 1 to 4.
        int next = switch (click) {
            case FULL -> SpaceTimeThrottle.WARP.setting();
            case SNEAK_SECONDARY -> 1;
            case SECONDARY -> Math.max(1, cur - 1);
            case PRIMARY -> Math.min(4, cur + 1);
        };
        // Example: at setting 4 a primary click yields 4 again, so the already-at-extent message
        // shows and the press counts as not applied.
        if (next == cur) {
            say(player, Component.translatable("gallifreys_legacy.console.control.already.extent"), true);
            return false;
        }
        // Set through the flight API; the label and multipliers are read back from the stored
        // setting.
        TardisFlightApi.setThrottle(server, data.id(), next);
        SpaceTimeThrottle t = SpaceTimeThrottle.bySetting(data.spaceTimeThrottle());
        say(player, Component.translatable("gallifreys_legacy.command.throttle.set",
                Component.literal(data.name()),
                Component.translatable("gallifreys_legacy.command.throttle.label." + t.label()),
                Component.literal(String.format("%.2f", t.speedMultiplier())),
                Component.literal(String.format("%.2f", t.artronMultiplier()))), true);
        return true;
    }

    /**
     * Moves the chronology destination by {@code unitTicks} times the
     * current increment, clamped between tick zero and the present.
     * Reaching the present clears the destination.
     */
    private static boolean timeFlow(MinecraftServer server, ServerPlayer player,
                                    TardisData data, ConsoleClick click, long unitTicks, String langKey) {
        // With chronology disabled in config, every time control fails.
        if (!TardisConfig.CHRONOLOGY_ENABLED.get()) {
            say(player, Component.translatable("gallifreys_legacy.chrono.disabled"), true);
            return false;
        }
        // The present is the chronology index's current tick.
        long now = ChronologyIndex.get(server.overworld()).currentTick();
        // A negative stored target means the present.
        long cur = data.chronoDestinationTick() < 0 ? now : data.chronoDestinationTick();
        // unitTicks is long, so the product is computed in long arithmetic.
        long delta = unitTicks * data.consoleIncrement() * click.analogScale();
        long next = cur + click.analogSign() * delta;
        // Example: present 50000 with the target at the present, TIME_SENSOR, increment 10, scale
        // 1, sign -1 gives 50000 - 10000 = 40000.
        next = Math.max(0, Math.min(now, next)); // earliest tick .. present
        // Already at the present with nowhere further to go.
        boolean alreadyPresent = data.chronoDestinationTick() < 0 && next >= now;
        // Moving forward from the present, or being clamped back to where it started, such as at
        // tick zero, is reported as already at the extent.
        if (alreadyPresent || next == cur) {
            say(player, Component.translatable(
                    "gallifreys_legacy.console.control.already.extent"), true);
            return false;
        }
        // Reaching the present stores the sentinel -1 instead of the tick.
        if (next >= now) {
            data.setChronoDestinationTick(-1); // back to the present
        } else {
            data.setChronoDestinationTick(next);
        }
        long target = data.chronoDestinationTick() < 0 ? now : data.chronoDestinationTick();
        // Distance back from the present in whole units; the example above reports 10.
        long units = unitTicks <= 0 ? 0 : (now - target) / unitTicks;
        say(player, Component.translatable(langKey,
                Component.literal(Long.toString(target)),
                Component.literal(Long.toString(units)),
                Component.literal(Integer.toString(data.consoleIncrement()))), true);
        return true;
    }

    /**
     * Toggles the landing type between exact (0) and surface (1).
     */
    private static boolean landType(TardisData data, ServerPlayer player, ConsoleClick click) {
        // floorMod keeps the type at 0 or 1. Example: type 0 with sign -1 gives floorMod(-1, 2) =
        // 1.
        int next = Math.floorMod(data.consoleLandType() + click.analogSign(), 2);
        data.setConsoleLandType(next);
        // Surface landing lifts the destination to y=72, keeping x/z.
        if (next == 1 && data.destinationPos() != null) {
            // Going back to exact landing does not restore the earlier height.
            data.setPilotDestination(data.destinationDimension(),
                    new BlockPos(data.destinationPos().getX(), 72,
                            data.destinationPos().getZ()),
                    data.destinationFacing(), data.destinationDiagonal(),
                    data.destinationPerpStep(), data.destinationDepthStep());
        }
        say(player, Component.translatable(next == 1
                ? "gallifreys_legacy.console.control.land.surface"
                : "gallifreys_legacy.console.control.land.exact"), true);
        return true;
    }

    private static boolean recall(TardisData data, ServerPlayer player) {
        // With no previous location recorded, nothing is set.
        if (!data.hasPreviousLocation()) {
            say(player, Component.translatable("gallifreys_legacy.command.return.none"), true);
            return false;
        }
        // The whole previous placement, including facing and steps, becomes the destination.
        data.setPilotDestination(data.previousDimension(),
                data.previousPos(), data.previousFacing(), data.previousDiagonal(),
                data.previousPerpStep(), data.previousDepthStep());
        say(player, Component.translatable("gallifreys_legacy.console.control.recall.set",
                Component.literal(data.previousPos().toShortString())), true);
        return true;
    }

    private static boolean homing(MinecraftServer server, TardisData data, ServerPlayer player) {
        // Homing needs a player to take a position from.
        if (player == null) return false;
        ServerPlayer target = player;
        // Inside the interior, the target becomes the owner if the owner is online and outside it;
        // otherwise the exterior shell is used when it is known.
        if (player.level().dimension().equals(data.interiorDimension())) {
            ServerPlayer owner = server.getPlayerList().getPlayer(data.owner());
            if (owner != null && !owner.level().dimension().equals(data.interiorDimension())) {
                target = owner;
            } else if (data.exteriorDimension() != null && data.exteriorPos() != null) {
                data.setPilotDestination(data.exteriorDimension(), data.exteriorPos(),
                        data.exteriorFacing(), data.exteriorDiagonal(), data.destinationPerpStep(), data.destinationDepthStep());
                say(player, Component.translatable("gallifreys_legacy.console.control.homing.shell"), true);
                return true;
            }
        }
        // If the target is still in an interior, as when no owner is online and the exterior is
        // unknown, nothing is set.
        if (TardisDimensionHelper.isInteriorDimension(target.level().dimension())) return false;
        // Facing comes from the target's look direction, with diagonal always false.
        data.setPilotDestination(target.level().dimension(), target.blockPosition(),
                target.getDirection().get2DDataValue(), false, data.destinationPerpStep(), data.destinationDepthStep());
        say(player, Component.translatable("gallifreys_legacy.console.control.homing",
                Component.literal(target.getGameProfile().getName())), true);
        return true;
    }

    private static boolean drift(TardisData data, ServerPlayer player) {
        ensureDestination(data, player);
        if (data.destinationPos() == null) return false;
        // At least 1, so the random bound below stays positive.
        int inc = Math.max(1, data.consoleIncrement());
        // Without a player a fresh random source is made.
        RandomSource random = player != null
                ? player.getRandom() : RandomSource.create();
        // x and z each move by a value in -inc..inc while y is kept. Example: inc 10 gives
        // nextInt(21) - 10, a value from -10 to 10.
        BlockPos pos = data.destinationPos().offset(
                random.nextInt(inc * 2 + 1) - inc,
                0,
                random.nextInt(inc * 2 + 1) - inc);
        data.setPilotDestination(data.destinationDimension(), pos,
                data.destinationFacing(), data.destinationDiagonal(),
                data.destinationPerpStep(), data.destinationDepthStep());
        say(player, Component.translatable("gallifreys_legacy.console.control.drift",
                Component.literal(pos.toShortString())), true);
        return true;
    }

    private static boolean exteriorScan(MinecraftServer server, TardisData data, ServerPlayer player) {
        // The destination is preferred, with the exterior location as the fallback.
        ResourceKey<Level> dim = data.destinationDimension() != null
                ? data.destinationDimension() : data.exteriorDimension();
        BlockPos pos = data.destinationPos() != null
                ? data.destinationPos() : data.exteriorPos();
        if (dim == null || pos == null) return false;
        // getLevel gives null for a dimension the server does not have.
        ServerLevel level = server.getLevel(dim);
        if (level == null) return false;
        // Resolve the biome id via the holder's unwrapped ResourceKey.
        Holder<Biome> biome =
                level.getBiome(pos);
        // A biome holder without a key is shown as unknown.
        String biomeName = biome.unwrapKey()
                .map(k -> k.location().toString())
                .orElse("unknown");
        // The weather shown is the whole level's rain state, not the block's.
        say(player, Component.translatable("gallifreys_legacy.console.control.exterior_scan",
                Component.literal(dim.location().toString()),
                Component.literal(pos.toShortString()),
                Component.literal(biomeName),
                Component.literal(level.isRaining() ? "rain" : "clear")), true);
        return true;
    }

    /**
     * Steps the increment. A value from {@link #INCREMENTS} cycles through
     * that list (two slots when sneaking); any other value is nudged by
     * the click's analog scale and clamped to 1..100000.
     */
    private static void nudgeIncrement(TardisData data, ConsoleClick click) {
        // A value found in INCREMENTS steps through that list; any other value is nudged directly.
        int cur = data.consoleIncrement();
        int idx = -1;
        for (int i = 0; i < INCREMENTS.length; i++) {
            if (INCREMENTS[i] == cur) { idx = i; break; }
        }
        if (idx >= 0) {
            // Wraps around the list. Example: 10 at index 1 with sign +1 while sneaking goes to
            // index 3, 1000; 10000 stepping +1 wraps to 1.
            idx = Math.floorMod(idx + click.analogSign() * (click.sneak() ? 2 : 1), INCREMENTS.length);
            data.setConsoleIncrement(INCREMENTS[idx]);
            return;
        }
        // Off-list values move by the analog scale alone, without the increment table.
        int next = cur + click.analogSign() * click.analogScale();
        // Clamped to 1..100000.
        data.setConsoleIncrement(Math.max(1, Math.min(100000, next)));
    }

    /**
     * Sets the handbrake from the side of the click.
     */
    private static boolean handbrake(ServerPlayer player, TardisData data, ConsoleClick click) {
        // Set from the click side: secondary engages, primary releases.
        boolean next = click.right();
        data.setConsoleHandbrake(next);
        say(player, Component.translatable(next
                ? "gallifreys_legacy.console.control.handbrake.on"
                : "gallifreys_legacy.console.control.handbrake.off"), true);
        return true;
    }

    /**
     * Every message goes through here, so a null player silently skips them.
     */
    static void say(@Nullable ServerPlayer player, Component message, boolean actionBar) {
        if (player != null) player.displayClientMessage(message, actionBar);
    }

    /** Initialise destination fields from exterior or player for incremental controls. */
    static void ensureDestination(TardisData data, ServerPlayer player) {
        // Nothing changes when both the destination position and dimension are already set.
        if (data.destinationPos() != null && data.destinationDimension() != null) return;
        if (player == null) {
            // Without a player the exterior is copied only when both its fields are known;
            // otherwise the destination stays unset and callers must check it.
            if (data.exteriorDimension() != null && data.exteriorPos() != null) {
                data.setPilotDestination(data.exteriorDimension(), data.exteriorPos(),
                        data.exteriorFacing(), data.exteriorDiagonal(), data.destinationPerpStep(), data.destinationDepthStep());
            }
            return;
        }
        // Each field falls back on its own to the player's dimension or position, while the
        // exterior's facing and diagonal are always copied.
        ResourceKey<Level> dim = data.exteriorDimension() != null ? data.exteriorDimension() : player.level().dimension();
        BlockPos pos = data.exteriorPos() != null ? data.exteriorPos() : player.blockPosition();
        data.setPilotDestination(dim, pos, data.exteriorFacing(), data.exteriorDiagonal(), data.destinationPerpStep(), data.destinationDepthStep());
    }

}
