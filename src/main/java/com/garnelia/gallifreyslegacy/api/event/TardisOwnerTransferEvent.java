/*
 * Reports an ownership change after it has happened, carrying the former and new owner ids; as a
 * plain TardisEvent it cannot be cancelled.
 */
package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The TARDIS changed owner. Post-only.
 */
public final class TardisOwnerTransferEvent extends TardisEvent {

    @Nullable
    private final UUID previousOwner;
    private final UUID newOwner;

    public TardisOwnerTransferEvent(MinecraftServer server, TardisHandle tardis,
                                    @Nullable UUID previousOwner, UUID newOwner) {
        super(server, tardis);
        this.previousOwner = previousOwner;
        this.newOwner = newOwner;
    }

    /** The former owner, or {@code null} if the TARDIS had none. */
    @Nullable
    public UUID getPreviousOwner() { return previousOwner; }

    public UUID getNewOwner() { return newOwner; }
}
