package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * A new TARDIS has been created. Post-only.
 */
public final class TardisCreatedEvent extends TardisEvent {

    @Nullable
    private final ServerPlayer placer;

    /**
     * Post-only: this extends TardisEvent, so creation cannot be cancelled from a listener.
     */
    public TardisCreatedEvent(MinecraftServer server, TardisHandle tardis, @Nullable ServerPlayer placer) {
        super(server, tardis);
        this.placer = placer;
    }

    /** The player who placed it, or {@code null} if none. */
    @Nullable
    public ServerPlayer getPlacer() {
        return placer;
    }
}
