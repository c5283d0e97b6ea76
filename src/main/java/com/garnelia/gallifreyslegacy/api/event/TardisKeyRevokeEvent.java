/*
 * Tells bus listeners which single key id was revoked; it extends the plain TardisEvent rather
 * than the cancellable base, so listeners cannot stop it.
 */
package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * An issued key of the TARDIS was revoked. Post-only.
 */
public final class TardisKeyRevokeEvent extends TardisEvent {

    private final UUID keyId;

    public TardisKeyRevokeEvent(MinecraftServer server, TardisHandle tardis, UUID keyId) {
        super(server, tardis);
        this.keyId = keyId;
    }

    public UUID getKeyId() { return keyId; }
}
