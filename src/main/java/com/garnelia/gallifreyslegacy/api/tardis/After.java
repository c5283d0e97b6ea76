/*
 * Base for events posted after an action. It carries the Tardis and ActionSource that subclasses
 * supply and, unlike Before, does not implement ICancellableEvent.
 */
package com.garnelia.gallifreyslegacy.api.tardis;

import net.neoforged.bus.api.Event;

/**
 * Posted after an action has run. Never cancellable.
 */
public abstract class After extends Event {
    private final Tardis tardis;
    private final ActionSource source;

    protected After(Tardis tardis, ActionSource source) {
        this.tardis = tardis;
        this.source = source;
    }

    public Tardis tardis() {
        return this.tardis;
    }

    public ActionSource source() {
        return this.source;
    }
}
