package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.power.PowerState;

import net.minecraft.server.MinecraftServer;

/**
 * The coarse power state of a TARDIS changed. Post-only; fired only when the state differs.
 */
public final class TardisPowerStateChangeEvent extends TardisEvent {

    private final PowerState before;
    private final PowerState after;

    public TardisPowerStateChangeEvent(MinecraftServer server, TardisHandle tardis, PowerState before, PowerState after) {
        super(server, tardis);
        this.before = before;
        this.after = after;
    }

    public PowerState getBefore() { return before; }

    public PowerState getAfter() { return after; }
}
