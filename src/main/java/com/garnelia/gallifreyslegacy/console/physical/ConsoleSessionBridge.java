package com.garnelia.gallifreyslegacy.console.physical;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.ShipEvents;
import com.garnelia.gallifreyslegacy.api.tardis.internal.LiveTardis;
import com.garnelia.gallifreyslegacy.api.tardis.internal.SessionGate;
import com.garnelia.gallifreyslegacy.api.tardis.internal.TardisSessions;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.flight.FlightDanceEngine;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Shared entry point for the physical console: API presses go through
 * {@link #press} and player hand-clicks through {@link #dispatch}; both wrap the
 * handler in a cancelable {@code ShipEvents.ConsolePress} before/after pair so
 * vetoes apply to either route.
 */
public final class ConsoleSessionBridge {

    /** Guards against re-entering the handler from inside a press. */
    private static final ThreadLocal<Boolean> IN = ThreadLocal.withInitial(() -> false);

    /** Holds the outcome of a {@link #dispatch} made from {@link #press} (empty → ok). */
    private static final ThreadLocal<Outcome<Void>> RESULT = new ThreadLocal<>();

    private ConsoleSessionBridge() {}

    /** API/scripted press of a named control, honoring pilot identity and veto. */
    public static Outcome<Void> press(
            LiveTardis ship, @Nullable ServerPlayer player, String control, Click click, ActionSource source) {
        // The source is bound before any check runs. dispatch's bindIfUnset then leaves this
        // binding in place.
        SessionGate.bind(source);
        ConsoleControlId id = ConsoleControlId.byName(control);
        if (id == null) {
            // Unknown control names are denied before pilot checks or entity lookup.
            return Outcome.denied(TardisMod.id("no_control"), Component.literal("no_control"));
        }

        TardisData data = ship.saved();
        // A player-driven press must pass pilot identity.
        if (player != null && !KeyAuth.canOperate(player, data)) {
            return Outcome.denied(TardisMod.id("not_pilot"), Component.literal("not_pilot"));
        }

        ConsoleControlEntity entity = find(ship, control);
        if (entity != null && player != null) {
            // The result is preset to ok so an unvetoed dispatch, or a re-entrant one that returns
            // false, reports ok. A veto overwrites it. remove() in finally keeps a stale result
            // from leaking into a later press on this thread.
            RESULT.set(Outcome.ok(null));
            try {
                dispatch(player, entity, toClick(click), data, source);
                Outcome<Void> result = RESULT.get();
                return result == null ? Outcome.ok(null) : result;
            } finally {
                RESULT.remove();
            }
        }

        // No entity or no player: run the handler directly, inside the same
        // cancelable press pair.
        ServerLevel level = playerLevel(ship);
        if (level == null) {
            return Outcome.denied(TardisMod.id("no_control"), Component.literal("no_control"));
        }
        // The sound origin is the entity, else a console near the door, else the door, else
        // BlockPos.ZERO. The console position is looked up separately and may be null.
        BlockPos at = entity != null ? entity.blockPosition() : soundPos(data, level);
        BlockPos console = entity != null ? entity.consolePos() : findConsole(level, at);
        ShipEvents.ConsolePressBefore before =
                new ShipEvents.ConsolePressBefore(ship, source, id.getSerializedName(), click);
        // This path routes through SessionGate, while the hand-click path posts directly to the
        // event bus. Both fire the same before and after pair.
        if (SessionGate.cancelled(before)) {
            return Outcome.vetoed(before.vetoer());
        }
        // Setting IN while the handler runs makes any nested dispatch return false instead of
        // running the handler again.
        IN.set(true);
        try {
            ConsoleControlHandler.run(player, level, at, console, data, id, toClick(click), entity);
        } finally {
            IN.set(false);
        }
        SessionGate.finish(new ShipEvents.ConsolePressAfter(ship, source, id.getSerializedName(), click),
                ShipEvents.ConsolePressBefore.class);
        return Outcome.ok(null);
    }

    /**
     * The player's hand-click path. A veto is recorded in {@link #RESULT};
     * re-entry is guarded via {@link #IN}.
     *
     * @return {@code true} if the press was routed (including a vetoed one),
     *         {@code false} on re-entry.
     */
    public static boolean dispatch(ServerPlayer player, ConsoleControlEntity entity, ConsoleClick click, TardisData data) {
        return dispatch(player, entity, click, data, ActionSource.player(player));
    }

    private static boolean dispatch(
            ServerPlayer player, ConsoleControlEntity entity, ConsoleClick click, TardisData data, ActionSource source) {
        // A re-entrant call posts no events and leaves RESULT untouched.
        if (IN.get()) {
            return false;
        }

        // Bind this source unless a caller already bound one.
        SessionGate.bindIfUnset(source);

        LiveTardis ship = TardisSessions.open(player.server, data);
        Click apiClick = fromClick(click);
        ShipEvents.ConsolePressBefore before =
                new ShipEvents.ConsolePressBefore(ship, source, entity.control().getSerializedName(), apiClick);
        NeoForge.EVENT_BUS.post(before);
        // On a veto the handler does not run and no after event fires. It still returns true
        // because the press was routed.
        if (before.isCanceled()) {
            RESULT.set(Outcome.vetoed(before.vetoer()));
            return true;
        }

        IN.set(true);
        try {
            ConsoleControlHandler.handle(player, entity, click);
        } finally {
            IN.set(false);
        }
        NeoForge.EVENT_BUS.post(
                new ShipEvents.ConsolePressAfter(ship, source, entity.control().getSerializedName(), apiClick));
        return true;
    }

    /** Mapping between the public API enum and the internal console enums. */
    public static ConsoleClick toClick(Click click) {
        // These switches have no default, so adding a constant to either enum stops compilation
        // until both mappings cover it.
        return switch (click) {
            case PRIMARY -> ConsoleClick.PRIMARY;
            case SECONDARY -> ConsoleClick.SECONDARY;
            case FULL -> ConsoleClick.FULL;
            case SNEAK_SECONDARY -> ConsoleClick.SNEAK_SECONDARY;
        };
    }

    public static Click fromClick(ConsoleClick click) {
        return switch (click) {
            case PRIMARY -> Click.PRIMARY;
            case SECONDARY -> Click.SECONDARY;
            case FULL -> Click.FULL;
            case SNEAK_SECONDARY -> Click.SNEAK_SECONDARY;
        };
    }

    /** Find the control entity for a named console control near the interior door. */
    private static ConsoleControlEntity find(LiveTardis ship, String control) {
        ConsoleControlId id = ConsoleControlId.byName(control);
        if (id == null) {
            return null;
        }
        ServerLevel level = playerLevel(ship);
        if (level == null) {
            return null;
        }
        BlockPos door = ship.saved().interiorDoorPos();
        if (door == null) {
            return null;
        }
        // The search reaches 128 blocks each way from the interior door. When several entities
        // share a control, the first one returned wins.
        AABB box = new AABB(door).inflate(128.0);
        for (ConsoleControlEntity entity : level.getEntitiesOfClass(ConsoleControlEntity.class, box)) {
            if (entity.control() == id) {
                return entity;
            }
        }
        return null;
    }

    /** The ship's interior level. */
    private static ServerLevel playerLevel(LiveTardis ship) {
        // Null when the server has no level for the saved interior dimension. Callers treat that
        // as no control.
        return ship.server().getLevel(ship.saved().interiorDimension());
    }

    /** A sound origin for a control with no entity: the console, else the door, else the origin. */
    private static BlockPos soundPos(TardisData data, ServerLevel level) {
        BlockPos door = data.interiorDoorPos();
        BlockPos console = findConsole(level, door);
        return console != null ? console : door != null ? door : BlockPos.ZERO;
    }

    /** Locate a console block near the given position. */
    private static BlockPos findConsole(ServerLevel level, BlockPos origin) {
        if (origin == null) {
            return null;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan covers 7 × 25 × 25 = 4375 positions at worst and returns the first hit in y, x,
        // z order. The copy is immutable because the cursor is reused.
        for (int dy = -2; dy <= 4; dy++) {
            for (int dx = -12; dx <= 12; dx++) {
                for (int dz = -12; dz <= 12; dz++) {
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (level.getBlockState(cursor).is((Block) ModBlocks.TARDIS_CONSOLE.get())) {
                        return cursor.immutable();
                    }
                }
            }
        }
        return null;
    }

    /** Whether the flight dance expects this control and click next. */
    public static boolean danceExpects(TardisData data, ConsoleControlId id, ConsoleClick click) {
        return FlightDanceEngine.expects(data, id, click);
    }
}
