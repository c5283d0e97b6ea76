/*
 * Deprecated singleton that forwards each call unchanged to the static methods of
 * TardisConsoleApi, giving an instance-based entry point to the same action registry and cycling
 * cursor.
 */
package com.garnelia.gallifreyslegacy.api.console;

import com.garnelia.gallifreyslegacy.api.ApiResult;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Forwarder to {@link TardisConsoleApi}.
 *
 * @deprecated prefer {@link TardisConsoleApi}.
 */
@Deprecated(forRemoval = true)
public final class ConsoleService {
    /**
     * Shared instance; the class holds no state of its own, so all state lives in
     * TardisConsoleApi.
     */
    public static final ConsoleService INSTANCE = new ConsoleService();

    private ConsoleService() {
    }

    public void register(ConsoleAction action) {
        TardisConsoleApi.register(action);
    }

    public Optional<ConsoleAction> find(ResourceLocation actionId) {
        return TardisConsoleApi.find(actionId);
    }

    public ApiResult<Boolean> execute(MinecraftServer server, UUID tardisId, ResourceLocation actionId, ServerPlayer player) {
        return TardisConsoleApi.execute(server, tardisId, actionId, player);
    }

    /**
     * Advances the same per-TARDIS cursor as a direct TardisConsoleApi.cycleNext call, so mixing
     * both entry points steps through one shared sequence.
     */
    public ApiResult<ConsoleAction> cycleNext(MinecraftServer server, UUID tardisId, ServerPlayer player) {
        return TardisConsoleApi.cycleNext(server, tardisId, player);
    }
}
