package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * The TARDIS was locked or unlocked. Post-only; the new state is already stored.
 */
public final class TardisLockChangedEvent extends TardisEvent {

    private final boolean previous;
    private final boolean locked;

    public TardisLockChangedEvent(MinecraftServer server, TardisHandle tardis, boolean previous, boolean locked) {
        super(server, tardis);
        this.previous = previous;
        this.locked = locked;
    }

    /** The lock state before the change. */
    public boolean wasLocked() { return previous; }

    public boolean isLocked() { return locked; }
}
