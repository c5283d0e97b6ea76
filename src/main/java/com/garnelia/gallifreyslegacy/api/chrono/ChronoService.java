/*
 * Holds a single stateless instance whose methods forward their arguments unchanged to the
 * same-named static methods of TardisChronoApi. Results, failure codes and cancellation therefore
 * match exactly. Like that class, it is marked for removal.
 */
package com.garnelia.gallifreyslegacy.api.chrono;

import com.garnelia.gallifreyslegacy.api.ApiResult;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Instance facade delegating to {@link TardisChronoApi}.
 */
@Deprecated(forRemoval = true)
public final class ChronoService {

    /**
     * The private constructor makes this the only instance, for callers that want an object
     * instead of static calls.
     */
    public static final ChronoService INSTANCE = new ChronoService();

    private ChronoService() {}

    public ChronoSessionView status(MinecraftServer server, UUID tardisId) {
        return TardisChronoApi.status(server, tardisId);
    }

    /** @see TardisChronoApi#setDestinationTick(MinecraftServer, UUID, long) */
    public ApiResult<Void> setDestinationTick(MinecraftServer server, UUID tardisId, long tick) {
        return TardisChronoApi.setDestinationTick(server, tardisId, tick);
    }

    /**
     * A null initiator is passed through. TardisChronoApi then tries the TARDIS owner, provided
     * the owner is online.
     */
    public ApiResult<Boolean> engage(MinecraftServer server, UUID tardisId, long targetTick, @Nullable ServerPlayer initiator) {
        return TardisChronoApi.engage(server, tardisId, targetTick, initiator);
    }

    /**
     * The initiator is forwarded as given. The static scrub never reads it.
     */
    public ApiResult<Boolean> scrub(MinecraftServer server, UUID tardisId, long targetTick, @Nullable ServerPlayer initiator) {
        return TardisChronoApi.scrub(server, tardisId, targetTick, initiator);
    }

    public ApiResult<Boolean> returnToPresent(MinecraftServer server, UUID tardisId, @Nullable ServerPlayer initiator) {
        return TardisChronoApi.returnToPresent(server, tardisId, initiator);
    }
}
