/*
 * Adds a mutable cancel flag to the TARDIS event base, so the NeoForge event bus treats subclasses
 * as cancellable. Whoever posts the event then checks isCanceled before applying the change.
 */
package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Base for cancellable TARDIS events, posted before the change they describe applies.
 */
public abstract class TardisCancellableEvent extends TardisEvent implements ICancellableEvent {

    /**
     * Starts false; changed only through setCanceled.
     */
    private boolean canceled;

    protected TardisCancellableEvent(MinecraftServer server, TardisHandle tardis) {
        super(server, tardis);
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean cancel) {
        this.canceled = cancel;
    }
}
