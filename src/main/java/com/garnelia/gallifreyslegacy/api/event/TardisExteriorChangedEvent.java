package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * The exterior type of a TARDIS changed. Post-only; fired after the shell and its portals show
 * the new exterior.
 */
public final class TardisExteriorChangedEvent extends TardisEvent {

    private final ResourceLocation previous;
    private final ResourceLocation next;

    public TardisExteriorChangedEvent(MinecraftServer server, TardisHandle tardis,
                                      ResourceLocation previous, ResourceLocation next) {
        super(server, tardis);
        this.previous = previous;
        this.next = next;
    }

    public ResourceLocation getPrevious() { return previous; }

    public ResourceLocation getNext() { return next; }
}
