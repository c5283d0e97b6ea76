/*
 * Provides static server-side entry points for reading and driving a TARDIS chronology session.
 * Each method first resolves the TARDIS through ApiInternals.data and returns not-found when it is
 * absent. engage starts a session through ChronologyEngine, while scrub and returnToPresent need a
 * session that already exists in ChronologySessionManager. Engine outcomes are mapped the same way
 * everywhere: CANCELLED becomes cancelled("chronology_policy"), and anything else becomes ok
 * carrying ChronologyEngine.isSuccess.
 */
package com.garnelia.gallifreyslegacy.api.chrono;

import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.chronology.ChronologyEngine;
import com.garnelia.gallifreyslegacy.chronology.ChronologySession;
import com.garnelia.gallifreyslegacy.chronology.ChronologySessionManager;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Chronology session integration.
 */
@Deprecated(forRemoval = true)
public final class TardisChronoApi {

    private TardisChronoApi() {}

    public static ChronoSessionView status(MinecraftServer server, UUID tardisId) {
        TardisData data = ApiInternals.data(server, tardisId);
        // For an unknown TARDIS this returns an inactive view with destination -1, the record's
        // marker for no armed target.
        if (data == null) return ChronoSessionView.inactive(-1L);
        return ApiInternals.wrap(data).chronoSession();
    }

    public static ApiResult<Void> setDestinationTick(MinecraftServer server, UUID tardisId, long tick) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // The tick is not range-checked here, so any long is stored.
        data.setChronoDestinationTick(tick);
        ApiInternals.markDirty(server);
        return ApiResult.ok();
    }

    /** Start a chronology session toward {@code targetTick}. */
    public static ApiResult<Boolean> engage(
            MinecraftServer server,
            UUID tardisId,
            long targetTick,
            @Nullable ServerPlayer initiator
    ) {
        // Only engage rejects a null server up front.
        Objects.requireNonNull(server, "server");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // The owner fallback finds a player only while the owner is online. If no player is found,
        // the result is failed("no_initiator") and the engine is never called.
        ServerPlayer player = initiator != null ? initiator : findOwner(server, data);
        if (player == null) return ApiResult.failed("no_initiator");
        ChronologyEngine.EngageOutcome outcome = ChronologyEngine.engageSession(server, data, targetTick, player);
        // Cancellation is checked first, so a policy veto is reported as cancelled rather than as
        // ok(false).
        if (outcome.result() == ChronologyEngine.ScrubResult.CANCELLED) {
            return ApiResult.cancelled("chronology_policy");
        }
        return ApiResult.ok(ChronologyEngine.isSuccess(outcome.result()));
    }

    public static ApiResult<Boolean> scrub(
            MinecraftServer server,
            UUID tardisId,
            long targetTick,
            @Nullable ServerPlayer initiator
    ) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // The session is looked up by the stored data id, not the raw argument. scrub never starts
        // a session; without one it returns failed("no_session").
        ChronologySession session = ChronologySessionManager.get(data.id()).orElse(null);
        if (session == null) return ApiResult.failed("no_session");
        ChronologyEngine.ScrubResult result = ChronologyEngine.scrubTo(server, session, targetTick);
        if (result == ChronologyEngine.ScrubResult.CANCELLED) {
            return ApiResult.cancelled("chronology_policy");
        }
        return ApiResult.ok(ChronologyEngine.isSuccess(result));
    }

    public static ApiResult<Boolean> returnToPresent(MinecraftServer server, UUID tardisId, @Nullable ServerPlayer initiator) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        ChronologySession session = ChronologySessionManager.get(data.id()).orElse(null);
        if (session == null) return ApiResult.failed("no_session");
        // Returning to the present uses the same session requirement and result mapping as scrub.
        ChronologyEngine.ScrubResult result = ChronologyEngine.returnToPresent(server, session);
        if (result == ChronologyEngine.ScrubResult.CANCELLED) {
            return ApiResult.cancelled("chronology_policy");
        }
        return ApiResult.ok(ChronologyEngine.isSuccess(result));
    }

    @Nullable
    private static ServerPlayer findOwner(MinecraftServer server, TardisData data) {
        // The player list gives null for an owner who is not connected.
        return server.getPlayerList().getPlayer(data.owner());
    }
}
