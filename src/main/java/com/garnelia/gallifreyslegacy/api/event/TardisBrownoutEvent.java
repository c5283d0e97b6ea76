package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * The TARDIS has entered a brownout. Post-only; a resulting forced landing is
 * observable separately via {@link TardisEmergencyLandEvent}.
 */
public final class TardisBrownoutEvent extends TardisEvent {

    /**
     * Post-only: this extends TardisEvent, so listeners cannot cancel the brownout.
     */
    public TardisBrownoutEvent(MinecraftServer server, TardisHandle tardis) {
        super(server, tardis);
    }
}
