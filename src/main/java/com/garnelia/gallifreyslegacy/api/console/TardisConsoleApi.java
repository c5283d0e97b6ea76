package com.garnelia.gallifreyslegacy.api.console;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.event.TardisConsoleActionEvent;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.api.tardis.internal.TardisSessions;
import com.garnelia.gallifreyslegacy.console.ConsoleMonitor;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Console-action API: registration, lookup, execution and cycling of console actions.
 *
 * <p>Built-in actions are bracketed by {@link #gateBuiltin} and {@link #notifyBuiltin};
 * registered actions run through {@link #execute} and {@link #cycleNext}, which post the same
 * {@link TardisConsoleActionEvent} Pre/Post pair.
 *
 * <p>The {@link #cycleNext} cursor is kept per TARDIS in a {@link ConcurrentHashMap} and
 * advanced in a single {@code compute}.
 */
@Deprecated(forRemoval = true)
public final class TardisConsoleApi {


    /**
     * Built-in action ids.
     */
    public static final ResourceLocation ACTION_THROTTLE_CYCLE = TardisMod.id("console/throttle_cycle");

    public static final ResourceLocation ACTION_TAKEOFF = TardisMod.id("console/takeoff");

    public static final ResourceLocation ACTION_LAND = TardisMod.id("console/land");

    public static final ResourceLocation ACTION_FAST_RETURN = TardisMod.id("console/fast_return");

    /**
     * Holds the index of the last action cycled to for each TARDIS, not the next one. It is
     * cleared only by resetCycles.
     */
    private static final Map<UUID, Integer> CYCLE = new ConcurrentHashMap<>();

    private TardisConsoleApi() {
    }

    /**
     * Posts {@link TardisConsoleActionEvent.Pre} for a built-in action; returns {@code false}
     * when the event was cancelled.
     */
    public static boolean gateBuiltin(MinecraftServer server, TardisHandle tardis,
                                      ResourceLocation actionId, @Nullable ServerPlayer player) {
        TardisConsoleActionEvent.Pre pre =
                new TardisConsoleActionEvent.Pre(server, tardis, actionId, player);
        NeoForge.EVENT_BUS.post(pre);
        return !pre.isCanceled();
    }

    /** Posts {@link TardisConsoleActionEvent.Post} for a built-in action with the given outcome. */
    public static void notifyBuiltin(MinecraftServer server, TardisHandle tardis,
                                     ResourceLocation actionId, @Nullable ServerPlayer player, boolean success) {
        NeoForge.EVENT_BUS.post(
                new TardisConsoleActionEvent.Post(server, tardis, actionId, player, success));
    }

    public static void register(ConsoleAction action) {
        Objects.requireNonNull(action, "action");
        // Every action is registered at priority 0, keyed by its own id.
        TardisExtensions.CONSOLE_ACTIONS.register(action.id(), 0, action);
    }

    /**
     * A linear scan in which the first action with a matching id wins.
     */
    public static Optional<ConsoleAction> find(ResourceLocation id) {
        for (ConsoleAction action : TardisExtensions.CONSOLE_ACTIONS.extensions()) {
            if (action.id().equals(id)) {
                return Optional.of(action);
            }
        }
        return Optional.empty();
    }

    /**
     * Executes a registered action by id against the addressed TARDIS. A cancelled
     * {@link TardisConsoleActionEvent.Pre} stops execution; otherwise the outcome is posted
     * as {@link TardisConsoleActionEvent.Post}.
     */
    public static ApiResult<Boolean> execute(MinecraftServer server, UUID tardisId,
                                             ResourceLocation actionId, ServerPlayer player) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(actionId, "actionId");
        Objects.requireNonNull(player, "player");
        // The TARDIS is looked up before the action, so an unknown TARDIS reports notFound() even
        // when the action id is also unknown.
        TardisData tardis = ApiInternals.data(server, tardisId);
        if (tardis == null) return ApiResult.notFound();
        ConsoleAction action = find(actionId).orElse(null);
        if (action == null) return ApiResult.notFound("action");
        // The same handle goes to both Pre and Post, so listeners can match the pair.
        TardisHandle view = ApiInternals.wrap(tardis);
        TardisConsoleActionEvent.Pre pre =
                new TardisConsoleActionEvent.Pre(server, view, actionId, player);
        NeoForge.EVENT_BUS.post(pre);
        // On cancellation the action never runs and no Post event is posted.
        if (pre.isCanceled()) return ApiResult.cancelled();
        // The action receives a session, while the events only see the handle.
        boolean success = action.execute(server, TardisSessions.open(server, tardis), player);
        NeoForge.EVENT_BUS.post(
                new TardisConsoleActionEvent.Post(server, view, actionId, player, success));
        return ApiResult.ok(success);
    }

    /**
     * Executes the next registered console action (cursor in registration order,
     * wrapping). Returns the executed action.
     */
    public static ApiResult<ConsoleAction> cycleNext(MinecraftServer server, UUID tardisId, ServerPlayer player) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        Objects.requireNonNull(player, "player");
        List<ConsoleAction> actions = TardisExtensions.CONSOLE_ACTIONS.extensions();
        if (actions.isEmpty()) return ApiResult.notFound("console_action");
        int count = actions.size();
        // The first call for a TARDIS yields 0, and each later call yields the stored index plus
        // one, modulo the current count. With 3 actions this gives 0, 1, 2, 0. The cursor advances
        // even when the run below is cancelled or fails.
        int slot = CYCLE.compute(tardisId,
                (id, index) -> index == null ? 0 : Math.floorMod(index + 1, count));
        ConsoleAction next = actions.get(Math.floorMod(slot, count));
        // Runs through execute so the Pre/Post events fire. The action is looked up again by id,
        // so with duplicate ids the first registered one runs.
        ApiResult<Boolean> ran = execute(server, tardisId, next.id(), player);
        if (ran.isOk()) return ApiResult.ok(next);
        // Every non-ok result other than cancellation becomes failed, including notFound. A null
        // message turns into the text "null".
        return ran.isCancelled() ? ApiResult.cancelled()
                : ApiResult.failed(String.valueOf(ran.message()));
    }

    /** Clears the per-TARDIS cycle cursors and resets the console monitor. */
    @ApiStatus.Internal
    public static void resetCycles() {
        // After this, the next cycleNext for any TARDIS starts again at index 0.
        CYCLE.clear();
        ConsoleMonitor.reset();
    }
}
