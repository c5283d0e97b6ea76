package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * An emergency has forced the TARDIS to land. Post-only.
 *
 * <ul>
 *   <li>{@link Cause#BROWNOUT} — forced by a brownout.</li>
 *   <li>{@link Cause#FLIGHT_DANCE} — forced by the flight dance.</li>
 * </ul>
 */
public final class TardisEmergencyLandEvent extends TardisEvent {

    /** What forced the landing. */
    public enum Cause { BROWNOUT, FLIGHT_DANCE }

    /**
     * Stored separately from the cause; nothing here ties a given cause to a controlled or a
     * crashed landing.
     */
    private final boolean controlled;
    private final Cause cause;

    /** Defaults the cause to {@link Cause#BROWNOUT}. */
    public TardisEmergencyLandEvent(MinecraftServer server, TardisHandle tardis, boolean controlled) {
        this(server, tardis, controlled, Cause.BROWNOUT);
    }

    public TardisEmergencyLandEvent(MinecraftServer server, TardisHandle tardis,
                                    boolean controlled, Cause cause) {
        super(server, tardis);
        this.controlled = controlled;
        // A null cause falls back to BROWNOUT, so cause() never returns null.
        this.cause = cause == null ? Cause.BROWNOUT : cause;
    }

    /** {@code true} for a controlled descent, {@code false} for a crash. */
    public boolean isControlled() {
        return controlled;
    }

    /** What forced the landing. */
    public Cause cause() {
        return cause;
    }
}
