package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * The TARDIS lock was rekeyed: its lock generation moved on, so every older key stopped working.
 * Post-only.
 */
public final class TardisRekeyEvent extends TardisEvent {

    private final int previousGeneration;
    private final int newGeneration;

    public TardisRekeyEvent(MinecraftServer server, TardisHandle tardis, int previousGeneration, int newGeneration) {
        super(server, tardis);
        this.previousGeneration = previousGeneration;
        this.newGeneration = newGeneration;
    }

    public int getPreviousGeneration() { return previousGeneration; }

    public int getNewGeneration() { return newGeneration; }
}
