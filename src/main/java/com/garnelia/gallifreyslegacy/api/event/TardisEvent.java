package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/**
 * Base of every TARDIS API event, posted on {@code NeoForge.EVENT_BUS}. Carries the server and a
 * read-only handle of the TARDIS concerned.
 */
public abstract class TardisEvent extends Event {

    private final MinecraftServer server;
    private final TardisHandle tardis;

    protected TardisEvent(MinecraftServer server, TardisHandle tardis) {
        this.server = server;
        this.tardis = tardis;
    }

    public MinecraftServer getServer() { return server; }

    /** The TARDIS the event is about. */
    public TardisHandle getTardis() { return tardis; }
}
