/*
 * Builds the "chrono" Brigadier subtree and runs its handlers against one TARDIS. Most handlers
 * resolve the target through TardisCommands, read the present tick from the overworld's
 * ChronologyIndex, and look up any active session by the TARDIS id in ChronologySessionManager.
 * They then either store a destination tick on the shared TardisData and mark its saved data
 * dirty, or pass work to ChronologyEngine, ChronologyFlight or TardisFlightManager. Three report
 * methods turn the result enums into translated chat lines. Every handler returns 1 on success or
 * on a pending action, and 0 on failure.
 */
package com.garnelia.gallifreyslegacy.command;

import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.internal.SessionGate;
import com.garnelia.gallifreyslegacy.chronology.ChronologyEngine;
import com.garnelia.gallifreyslegacy.chronology.ChronologyFlight;
import com.garnelia.gallifreyslegacy.chronology.ChronologyIndex;
import com.garnelia.gallifreyslegacy.chronology.ChronologySession;
import com.garnelia.gallifreyslegacy.chronology.ChronologySessionManager;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code chrono} command subtree (see {@link #controlsNode()}).
 *
 * <ul>
 *   <li>{@code status} — present tick, destination and the active session,
 *       if any.</li>
 *   <li>{@code help} — a header plus six help lines.</li>
 *   <li>{@code goto <tick>} — stores the destination; inside a session it
 *       also scrubs the view to that tick.</li>
 *   <li>{@code relative <ticks>} — like {@code goto}, but relative to the
 *       current view tick (or to the present if no session).</li>
 *   <li>{@code jump <tick>} — stores the destination and jumps to it at
 *       once.</li>
 *   <li>{@code engage} — inside a session jumps to the stored destination;
 *       outside a session starts a chrono takeoff.</li>
 *   <li>{@code return} — starts the flight back to the present.</li>
 *   <li>{@code scrub <tick>} — moves the view of an active session.</li>
 *   <li>{@code checkpoint} — operator-only; writes a checkpoint now.</li>
 * </ul>
 */
public final class ChronologyCommands {
    /**
     * Private and empty so the class cannot be instantiated; every member is static.
     */
    private ChronologyCommands() {}

    /**
     * The caller attaches the returned builder to its own tree. The goto, jump and scrub arguments
     * are longs with a minimum of 0, so Brigadier rejects negative ticks before any handler runs.
     * The relative argument is an unbounded int, so its handler checks the lower bound itself.
     * Only checkpoint is gated, at permission level 2.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> controlsNode() {
        return Commands.literal("chrono")
                .then(Commands.literal("status").executes(ChronologyCommands::status))
                .then(Commands.literal("help").executes(ChronologyCommands::help))
                .then(Commands.literal("goto")
                        .then(Commands.argument("tick", LongArgumentType.longArg(0L))
                                .executes(ChronologyCommands::setGoto)))
                .then(Commands.literal("relative")
                        .then(Commands.argument("ticks", IntegerArgumentType.integer())
                                .executes(ChronologyCommands::setRelative)))
                .then(Commands.literal("jump")
                        .then(Commands.argument("tick", LongArgumentType.longArg(0L))
                                .executes(ChronologyCommands::jump)))
                .then(Commands.literal("engage").executes(ChronologyCommands::engage))
                .then(Commands.literal("return").executes(ChronologyCommands::returnPresent))
                .then(Commands.literal("scrub")
                        .then(Commands.argument("tick", LongArgumentType.longArg(0L))
                                .executes(ChronologyCommands::scrub)))
                .then(Commands.literal("checkpoint").requires(src -> src.hasPermission(2))
                        .executes(ChronologyCommands::forceCheckpoint));
    }

    /**
     * Read-only: nothing is stored or marked dirty. After the target resolves, it always sends at
     * least four lines and returns 1: header, present tick, destination, and either the session
     * line plus a hint, or the beginner hint.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TardisCommands.TargetedTardis targeted = TardisCommands.resolveTargetOwnerOrOp(ctx);
        MinecraftServer server = ctx.getSource().getServer();
        ChronologyIndex index = ChronologyIndex.get(server.overworld());
        long present = index.currentTick();
        long dest = targeted.data().chronoDestinationTick();
        Optional<ChronologySession> session = ChronologySessionManager.get(targeted.data().id());
        // The false flag keeps these lines from being broadcast to other operators. The message is
        // passed as a supplier lambda, which is why the captured locals must be effectively final.
        ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.status.header", tardisLabel(targeted.data())), false);
        ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.status.present", present), false);
        // A negative stored tick means no destination is set. For example, -1 is shown with the
        // "unset" key, while 0 is a real destination and is printed as "0". The engage handler
        // uses the same below-zero test.
        ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.status.destination",
                dest >= 0 ? Component.literal(Long.toString(dest)) : Component.translatable("gallifreys_legacy.chrono.status.unset")), false);
        if (session.isPresent()) {
            ChronologySession s = session.get();
            ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.status.session", s.viewTick(), s.anchorTick()), false);
            ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.status.hint_in_session"), false);
        } else {
            ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.status.hint_beginner"), false);
        }
        return 1;
    }

    private static int help(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.help.header"), false);
        // Sends the keys help.line1 through help.line6. Adding a help line needs both a new
        // translation key and a higher loop bound.
        for (int i = 1; i <= 6; i++) {
            // Copies the loop counter into an effectively final local so the message lambda can
            // capture it.
            final int line = i;
            ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.help.line" + line), false);
        }
        return 1;
    }

    /**
     * Sets the stored destination. Inside a session it also moves the view there, so this one
     * command serves as both setter and rewind.
     */
    private static int setGoto(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TardisCommands.TargetedTardis targeted = TardisCommands.resolveTargetOwnerOrOp(ctx);
        long tick = LongArgumentType.getLong(ctx, "tick");
        // The present tick comes from the overworld's index, whatever dimension the sender is in.
        long present = ChronologyIndex.get(targeted.server().overworld()).currentTick();
        // Destinations in the future are rejected before anything is stored.
        if (tick > present) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.chrono.future", tick, present));
            return 0;
        }
        // The destination is written and marked dirty before any scrub runs. If the scrub then
        // reports BUSY or an error, the new destination stays stored anyway.
        targeted.data().setChronoDestinationTick(tick);
        targeted.saved().setDirty();
        Optional<ChronologySession> sessionOpt = ChronologySessionManager.get(targeted.data().id());
        // When the tick already equals the view tick, no scrub is started. Control falls through
        // to the plain goto.set message, so asking for the current view costs nothing.
        if (sessionOpt.isPresent() && tick != sessionOpt.get().viewTick()) {
            // Inside an active session: scrub the view to the new target so
            // the destination setter doubles as "rewind to <X>".
            ChronologySession session = sessionOpt.get();
            ChronologyEngine.ScrubResult result = ChronologyEngine.scrubTo(targeted.server(), session, tick);
            // Passing true with a null delta selects the goto.scrubbed message on success.
            return reportScrubResult(ctx.getSource(), targeted.data(), session, result, tick, /*gotoStyle*/true, null);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.goto.set", tick, present), false);
        return 1;
    }

    /**
     * Resolves an offset into an absolute tick, then follows the same store-then-scrub path as
     * goto.
     */
    private static int setRelative(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TardisCommands.TargetedTardis targeted = TardisCommands.resolveTargetOwnerOrOp(ctx);
        int delta = IntegerArgumentType.getInteger(ctx, "ticks");
        long present = ChronologyIndex.get(targeted.server().overworld()).currentTick();
        Optional<ChronologySession> sessionOpt = ChronologySessionManager.get(targeted.data().id());
        // The base is the session's view tick when a session exists, otherwise the present.
        // Outside a session, any positive delta therefore lands in the future and is rejected. For
        // example, present 5000 with delta +10 gives 5010, which fails, while delta -200 gives
        // 4800.
        long base = sessionOpt.isPresent() ? sessionOpt.get().viewTick() : present;
        // The int delta is widened to long before adding, so the sum cannot overflow for any int
        // input.
        long target = base + delta;
        // This check is needed because the int argument has no minimum. For example, view 100 with
        // delta -150 gives -50, which is rejected before anything is stored.
        if (target < 0L) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.chrono.before_origin"));
            return 0;
        }
        if (target > present) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.chrono.future", target, present));
            return 0;
        }
        targeted.data().setChronoDestinationTick(target);
        targeted.saved().setDirty();
        // Example: view 1000 with delta -200 stores 800 and scrubs there. The delta is passed on
        // so the success message can show the offset and the anchor tick.
        if (sessionOpt.isPresent() && target != sessionOpt.get().viewTick()) {
            ChronologySession session = sessionOpt.get();
            ChronologyEngine.ScrubResult result = ChronologyEngine.scrubTo(targeted.server(), session, target);
            return reportScrubResult(ctx.getSource(), targeted.data(), session, result, target, /*gotoStyle*/false, delta);
        }
        // Reached with a session only when the target equals the view tick, that is, a delta of 0.
        // It reports the destination relative to the view without scrubbing.
        if (sessionOpt.isPresent()) {
            ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.relative.set_from_view", delta, target, base), false);
            return 1;
        }
        // No session: the destination is only stored. Nothing moves until engage is used.
        ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.relative.set", delta, target), false);
        return 1;
    }

    /** {@code chrono jump <tick>} — stores the destination and jumps to it at once. */
    private static int jump(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TardisCommands.TargetedTardis targeted = TardisCommands.resolveTargetOwnerOrOp(ctx);
        // The target is resolved before the player check. A non-player source fails here with an
        // exception, after resolution but before anything is stored.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        long tick = LongArgumentType.getLong(ctx, "tick");
        long present = ChronologyIndex.get(targeted.server().overworld()).currentTick();
        // This future check happens here, before the engine is called. The engine can still report
        // FUTURE_NOT_RECORDED, which is mapped in reportEngageOutcome.
        if (tick > present) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.chrono.future", tick, present));
            return 0;
        }
        // Also stored as the destination.
        targeted.data().setChronoDestinationTick(tick);
        // Marked dirty before the jump, so the stored destination survives even if the jump fails.
        targeted.saved().setDirty();
        // The jump does not require an active session here. When no session exists,
        // reportEngageOutcome estimates any shortfall from the present instead of a view tick.
        ChronologyEngine.EngageOutcome outcome = ChronologyEngine.jumpToTick(
                targeted.server(), targeted.data(), tick, player);
        return reportEngageOutcome(ctx.getSource(), targeted.data(), outcome, tick);
    }

    /** In-session engage jumps to the stored destination; out-of-session it starts a chrono takeoff. */
    private static int engage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Uses resolveFlightTarget rather than resolveTargetOwnerOrOp, unlike the other handlers
        // that change this TARDIS.
        var targeted = TardisCommands.resolveFlightTarget(ctx);
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // A destination must already exist, from goto, relative or jump. Engage never takes a tick
        // argument.
        if (targeted.data().chronoDestinationTick() < 0L) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.chrono.no_destination"));
            return 0;
        }
        // A flying TARDIS is refused before the session lookup, so neither the jump path nor the
        // takeoff path is reached.
        if (targeted.data().isFlying()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.chrono.busy"));
            return 0;
        }
        Optional<ChronologySession> session = ChronologySessionManager.get(targeted.data().id());
        if (session.isPresent()) {
            // In-session: jump directly through the chronology engine.
            long tick = targeted.data().chronoDestinationTick();
            ChronologyEngine.EngageOutcome outcome = ChronologyEngine.jumpToTick(
                    targeted.server(), targeted.data(), tick, player);
            // The same reporting is used as for jump, so the two paths produce identical messages
            // for identical outcomes.
            return reportEngageOutcome(ctx.getSource(), targeted.data(), outcome, tick);
        }
        // Out-of-session: chrono takeoff through the flight manager.
        var result = SessionGate.calling(ActionSource.command(player.getUUID()),
                () -> TardisFlightManager.toggle(targeted.server(), targeted.data(), player));
        // The toggle runs inside SessionGate.calling, with a command action source carrying the
        // player's UUID. The true flag makes the takeoff message name the target tick and lets the
        // artron report add the chrono cost.
        return reportChronoFlight(ctx.getSource(), targeted.data(), result, /*engage*/true);
    }

    private static int returnPresent(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Needs an active session for this TARDIS; without one it fails with not_active before any
        // flight is requested.
        TardisCommands.TargetedTardis targeted = TardisCommands.resolveTargetOwnerOrOp(ctx);
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (ChronologySessionManager.get(targeted.data().id()).isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.chrono.not_active"));
            return 0;
        }
        // The false flag selects the return_takeoff message. It also leaves the chrono cost out of
        // any artron shortfall.
        var result = ChronologyFlight.beginReturn(targeted.server(), targeted.data(), player);
        return reportChronoFlight(ctx.getSource(), targeted.data(), result, /*engage*/false);
    }

    /**
     * Moves only the view. Unlike goto and relative, it never changes the stored destination.
     */
    private static int scrub(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TardisCommands.TargetedTardis targeted = TardisCommands.resolveTargetOwnerOrOp(ctx);
        long tick = LongArgumentType.getLong(ctx, "tick");
        Optional<ChronologySession> sessionOpt = ChronologySessionManager.get(targeted.data().id());
        if (sessionOpt.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("gallifreys_legacy.chrono.not_active"));
            return 0;
        }
        ChronologySession session = sessionOpt.get();
        // No future check is done here. A tick past the recording comes back from the engine as
        // FUTURE_NOT_RECORDED and is reported with the present tick.
        ChronologyEngine.ScrubResult result = ChronologyEngine.scrubTo(targeted.server(), session, tick);
        return reportScrubResult(ctx.getSource(), targeted.data(), session, result, tick, /*gotoStyle*/true, null);
    }

    /** Reports the result of a scrub for {@code goto}, {@code relative} and {@code scrub}. */
    private static int reportScrubResult(net.minecraft.commands.CommandSourceStack src,
                                         com.garnelia.gallifreyslegacy.data.TardisData data,
                                         ChronologySession session,
                                         ChronologyEngine.ScrubResult result,
                                         long tick,
                                         boolean gotoStyle,
                                         @Nullable Integer relativeDelta) {
        // On OK, a non-null relativeDelta takes precedence over gotoStyle when choosing the
        // success message. Every failure result returns 0.
        switch (result) {
            case OK -> {
                if (relativeDelta != null) {
                    src.sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.relative.scrubbed", relativeDelta, tick, session.anchorTick()), false);
                } else if (gotoStyle) {
                    src.sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.goto.scrubbed", tick, session.anchorTick()), false);
                } else {
                    src.sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.scrub.ok", tick), false);
                }
                return 1;
            }
            // PENDING counts as success (1): the scrub has begun but has not finished, so only a
            // rewinding notice is sent.
            case PENDING -> {
                src.sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.rewinding"), false);
                return 1;
            }
            case BUSY -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.busy"));
                return 0;
            }
            case DOORS_OPEN -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.doors_open", tardisLabel(data)));
                return 0;
            }
            case INSUFFICIENT_ARTRON -> {
                // The cost shown is estimated from the session's current view tick to the
                // requested tick, printed with one decimal next to the stored energy. Example: a
                // cost of 12.345 with 8 energy shows as 12.3 and 8.0.
                double cost = ChronologyFlight.engageCost(session.viewTick(), tick);
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.low_artron",
                        Component.literal(String.format("%.1f", cost)),
                        Component.literal(String.format("%.1f", data.artronEnergy()))));
                return 0;
            }
            case FUTURE_NOT_RECORDED -> {
                // The present is read again at report time so the failure message shows the
                // current bound.
                long present = ChronologyIndex.get(src.getServer().overworld()).currentTick();
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.future", tick, present));
                return 0;
            }
            case DISABLED -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.disabled"));
                return 0;
            }
            // Any ScrubResult without its own case above is reported as an I/O error.
            default -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.io_error"));
                return 0;
            }
        }
    }

    /**
     * Same mapping as reportScrubResult, plus NO_EXTERIOR. It takes an EngageOutcome and switches
     * on its result.
     */
    private static int reportEngageOutcome(net.minecraft.commands.CommandSourceStack src,
                                           com.garnelia.gallifreyslegacy.data.TardisData data,
                                           ChronologyEngine.EngageOutcome outcome,
                                           long tick) {
        switch (outcome.result()) {
            case OK -> {
                // The success message names only the requested tick, not the session's anchor.
                src.sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.jump.done", tick), false);
                return 1;
            }
            case PENDING -> {
                src.sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.rewinding"), false);
                return 1;
            }
            case BUSY -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.busy"));
                return 0;
            }
            case DOORS_OPEN -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.doors_open", tardisLabel(data)));
                return 0;
            }
            case INSUFFICIENT_ARTRON -> {
                // Estimate the cost from the session's view tick, or from the
                // present when no session is active.
                ChronologySession session = ChronologySessionManager.get(data.id()).orElse(null);
                long from = session != null ? session.viewTick()
                        : ChronologyIndex.get(src.getServer().overworld()).currentTick();
                // Example: view 900 and target 400 give engageCost(900, 400). Without a session
                // and with present 5000, it is engageCost(5000, 400).
                double cost = ChronologyFlight.engageCost(from, tick);
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.low_artron",
                        Component.literal(String.format("%.1f", cost)),
                        Component.literal(String.format("%.1f", data.artronEnergy()))));
                return 0;
            }
            case FUTURE_NOT_RECORDED -> {
                long present = ChronologyIndex.get(src.getServer().overworld()).currentTick();
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.future", tick, present));
                return 0;
            }
            case DISABLED -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.disabled"));
                return 0;
            }
            case NO_EXTERIOR -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.no_exterior"));
                return 0;
            }
            // Any other result, including constants not listed, falls to the I/O error message.
            default -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.io_error"));
                return 0;
            }
        }
    }

    /**
     * Operator-only (permission level 2): writes a chronology checkpoint at
     * the current tick right away.
     */
    private static int forceCheckpoint(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        ChronologyIndex index = ChronologyIndex.get(server.overworld());
        // The checkpoint is written for whatever tick the index reports right now; no target
        // TARDIS is involved.
        ChronologyEngine.writeCheckpoint(server, index, index.currentTick());
        // The true flag broadcasts the success to other operators. The tick shown is read from the
        // index again after the write.
        ctx.getSource().sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.checkpoint.ok", index.currentTick()), true);
        return 1;
    }

    /** The label used for this TARDIS in chat messages. */
    private static Component tardisLabel(com.garnelia.gallifreyslegacy.data.TardisData data) {
        // Delegates to TardisCommands so labels match the rest of the command tree.
        return TardisCommands.tardisLabel(data);
    }

    /**
     * Reports the result of a chrono flight request (called by
     * {@code chrono engage} out-of-session and by {@code chrono return}).
     * Outcomes without a chrono-specific message get a generic veto line.
     */
    public static int reportChronoFlight(CommandSourceStack src,
                                         TardisData data,
                                         TardisFlightManager.ToggleResult result,
                                         boolean engage) {
        // This method is public, so callers outside this class can reuse the same wording. The
        // switch must keep a case for each ToggleResult outcome for the trailing comment to hold.
        switch (result.outcome()) {
            case TAKEOFF_STARTED -> {
                // Read in all cases but shown only on the engage path; the return message names
                // just the flight duration.
                long target = data.chronoDestinationTick();
                if (engage) {
                    // When a spatial destination differs from the exterior's
                    // current dimension or position, name it in the takeoff
                    // message.
                    if (ChronologyFlight.hasSpatialDestination(data)
                            && data.exteriorDimension() != null
                            && data.exteriorPos() != null
                            && data.destinationPos() != null
                            && (!data.exteriorDimension().equals(data.destinationDimension())
                                || !data.exteriorPos().equals(data.destinationPos()))) {
                        ResourceKey<Level> dim = data.destinationDimension();
                        BlockPos pos = data.destinationPos();
                        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.flight.takeoff_spatial",
                                Component.literal(Long.toString(target)),
                                Component.literal(pos.toShortString()),
                                Component.literal(dim == null ? "?" : dim.location().toString()),
                                Component.literal(TardisFlightManager.formatDuration(result.totalTicks()))), false);
                    } else {
                        src.sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.flight.takeoff",
                                Component.literal(Long.toString(target)),
                                Component.literal(TardisFlightManager.formatDuration(result.totalTicks()))), false);
                    }
                } else {
                    src.sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.flight.return_takeoff",
                            Component.literal(TardisFlightManager.formatDuration(result.totalTicks()))), false);
                }
                return 1;
            }
            case NO_DESTINATION -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.no_destination"));
                return 0;
            }
            case NOT_PLACED -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.no_exterior"));
                return 0;
            }
            case DOORS_OPEN -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.doors_open", tardisLabel(data)));
                return 0;
            }
            case INSUFFICIENT_ARTRON -> {
                // Distinguish a cost beyond even a full tank from one that
                // only needs a recharge.
                double flightCost = ArtronEnergyManager.modifiedFlightBudget(src.getServer(), data);
                double chronoCost = engage && data.chronoDestinationTick() >= 0L
                        ? ChronologyFlight.engageCost(
                                ChronologyIndex.get(src.getServer().overworld()).currentTick(),
                                data.chronoDestinationTick())
                        : 0.0;
                double cost = flightCost + chronoCost;
                double max = ArtronEnergyManager.maxEnergy(data);
                // A tolerance of 1e-6 keeps rounding noise from being reported as over capacity.
                // For example, a cost of 500.0000001 against a max of 500 gets the low_artron
                // message, while 500.01 gets beyond_capacity.
                if (cost > max + 1.0e-6) {
                    // Besides cost and capacity, this message shows the largest block distance the
                    // current capacity affords, with no decimals.
                    src.sendFailure(Component.translatable("gallifreys_legacy.command.flight.beyond_capacity",
                            Component.literal(String.format("%.1f", cost)),
                            Component.literal(String.format("%.1f", max)),
                            // Max block distance affordable at the current capacity.
                            Component.literal(String.format("%.0f", ArtronCapacityTiers.maxAffordableDistanceBlocks(data)))));
                } else {
                    // The cost fits within a full tank, so the message compares it with the energy
                    // currently stored.
                    src.sendFailure(Component.translatable("gallifreys_legacy.chrono.low_artron",
                            Component.literal(String.format("%.1f", cost)),
                            Component.literal(String.format("%.1f", data.artronEnergy()))));
                }
                return 0;
            }
            case CHRONO_IN_PROGRESS -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.in_progress", tardisLabel(data)));
                return 0;
            }
            case CHRONO_NOT_ACTIVE -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.not_active"));
                return 0;
            }
            case CHRONO_DISABLED -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.disabled"));
                return 0;
            }
            case CHRONO_FUTURE -> {
                // Shows the stored destination against the present tick read now.
                long present = ChronologyIndex.get(src.getServer().overworld()).currentTick();
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.future",
                        data.chronoDestinationTick(), present));
                return 0;
            }
            case CHRONO_ALREADY_THERE -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.already_there"));
                return 0;
            }
            case CHRONO_REWINDING -> {
                // Like PENDING elsewhere, a rewind in progress is reported as success and returns
                // 1.
                src.sendSuccess(() -> Component.translatable("gallifreys_legacy.chrono.rewinding"), false);
                return 1;
            }
            case CHRONO_IO_ERROR -> {
                src.sendFailure(Component.translatable("gallifreys_legacy.chrono.io_error"));
                return 0;
            }
            // Vetoed or non-chrono outcomes get a generic message.
            case UNSTABLE, ALREADY_LANDING, DIMENSION_NOT_SAMPLED,
                 INTERIOR_DIMENSION, LANDING_STARTED, CANCELLED -> {
                // These outcomes have no chrono-specific text, so they share one generic veto
                // line. LANDING_STARTED and CANCELLED also land here.
                src.sendFailure(Component.translatable("gallifreys_legacy.command.flight.vetoed"));
                return 0;
            }
        }
        // Every outcome is handled above.
        return 0;
    }
}
