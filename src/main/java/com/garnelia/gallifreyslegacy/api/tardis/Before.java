package com.garnelia.gallifreyslegacy.api.tardis;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jetbrains.annotations.Nullable;

/** Posted before a shared action runs; listeners may veto it. */
public abstract class Before extends Event implements ICancellableEvent {
    private final Tardis tardis;
    private final ActionSource source;
    private boolean canceled;
    /**
     * This default names the vetoer when setCanceled(true) is called directly instead of veto(),
     * so a cancelled event always has a non-null vetoer.
     */
    private ResourceLocation vetoer = ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "listener");

    protected Before(Tardis tardis, ActionSource source) {
        this.tardis = tardis;
        this.source = source;
    }

    public Tardis tardis() {
        return this.tardis;
    }

    public ActionSource source() {
        return this.source;
    }

    public ResourceLocation vetoer() {
        return this.vetoer;
    }

    /** Veto the action on behalf of {@code listener}. */
    public void veto(ResourceLocation listener) {
        this.vetoer = listener;
        // The vetoer is recorded before cancelling. A later setCanceled(false) leaves the vetoer
        // in place, but listenerIfVetoed then returns null because it checks the cancel flag
        // first.
        this.setCanceled(true);
    }

    @Override
    public boolean isCanceled() {
        return this.canceled;
    }

    @Override
    public void setCanceled(boolean cancel) {
        this.canceled = cancel;
    }

    /** Helper for gates: the listener id if this event was vetoed, else null. */
    @Nullable
    public static ResourceLocation listenerIfVetoed(Before event) {
        return event.isCanceled() ? event.vetoer() : null;
    }
}
