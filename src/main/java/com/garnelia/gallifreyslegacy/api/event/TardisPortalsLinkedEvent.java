package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * The visible doorway portals of the TARDIS became linked or unlinked. Post-only; fired only when
 * the linked state changes.
 */
public final class TardisPortalsLinkedEvent extends TardisEvent {

    private final boolean linked;

    public TardisPortalsLinkedEvent(MinecraftServer server, TardisHandle tardis, boolean linked) {
        super(server, tardis);
        this.linked = linked;
    }

    public boolean isLinked() { return linked; }
}
