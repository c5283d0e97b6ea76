package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * The interior of a TARDIS was rebuilt. Post-only. {@code previous} equals {@code next} when the
 * interior was rebuilt without changing its type.
 */
public final class TardisInteriorRebuiltEvent extends TardisEvent {

    private final ResourceLocation previous;
    private final ResourceLocation next;

    public TardisInteriorRebuiltEvent(MinecraftServer server, TardisHandle tardis,
                                      ResourceLocation previous, ResourceLocation next) {
        super(server, tardis);
        this.previous = previous;
        this.next = next;
    }

    public ResourceLocation getPrevious() { return previous; }

    public ResourceLocation getNext() { return next; }
}
