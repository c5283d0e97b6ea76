package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * A player's access to a TARDIS changed — a link was granted ({@link Kind#GRANTED}) or
 * revoked ({@link Kind#REVOKED}) at a {@link KeyRole}.
 */
public final class TardisAccessChangedEvent extends TardisEvent {

    public enum Kind { GRANTED, REVOKED }

    private final UUID playerUuid;
    private final Kind kind;
    private final KeyRole role;

    /** Defaults the role to {@link KeyRole#PILOT}. */
    public TardisAccessChangedEvent(MinecraftServer server, TardisHandle tardis, UUID playerUuid, Kind kind) {
        // Callers that do not know the role get PILOT, the same default a null role gets below.
        this(server, tardis, playerUuid, kind, KeyRole.PILOT);
    }

    public TardisAccessChangedEvent(MinecraftServer server, TardisHandle tardis, UUID playerUuid, Kind kind, KeyRole role) {
        super(server, tardis);
        this.playerUuid = playerUuid;
        this.kind = kind;
        // Storing PILOT for a null role keeps getRole non-null. The player id and kind are stored
        // as given.
        this.role = role == null ? KeyRole.PILOT : role;
    }

    public UUID getPlayerUuid() { return playerUuid; }

    public Kind getKind() { return kind; }

    /** Role of the affected player; never {@code null} (defaults to {@link KeyRole#PILOT}). */
    public KeyRole getRole() { return role; }
}
