/*
 * Announces that a TARDIS is being destroyed, carrying only the server and handle; it cannot be
 * cancelled.
 */
package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * A TARDIS is being destroyed. Post-only.
 */
public final class TardisDestroyedEvent extends TardisEvent {

    public TardisDestroyedEvent(MinecraftServer server, TardisHandle tardis) {
        super(server, tardis);
    }
}
