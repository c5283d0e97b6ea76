package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.flight.FlightDanceView;

import net.minecraft.server.MinecraftServer;

/**
 * The flight dance of a TARDIS in flight: {@link Start} (cancellable) before a dance begins,
 * {@link Started} once it is stored, {@link Step} per accepted control, {@link Damaged} when a
 * control is damaged, and {@link Ended} with its {@link Ended.Reason}.
 */
public final class TardisFlightDanceEvent {

    private TardisFlightDanceEvent() {}

    /** A dance is about to begin; cancel to skip it. */
    public static final class Start extends TardisCancellableEvent {
        private final FlightDanceView dance;

        public Start(MinecraftServer server, TardisHandle tardis, FlightDanceView dance) {
            super(server, tardis);
            this.dance = dance;
        }

        public FlightDanceView getDance() { return dance; }
    }

    /** The dance began. */
    public static final class Started extends TardisEvent {
        private final FlightDanceView dance;

        public Started(MinecraftServer server, TardisHandle tardis, FlightDanceView dance) {
            super(server, tardis);
            this.dance = dance;
        }

        public FlightDanceView getDance() { return dance; }
    }

    /** A control of the current step was worked. */
    public static final class Step extends TardisEvent {
        private final FlightDanceView dance;

        public Step(MinecraftServer server, TardisHandle tardis, FlightDanceView dance) {
            super(server, tardis);
            this.dance = dance;
        }

        public FlightDanceView getDance() { return dance; }
    }

    /** A control was damaged by a missed or wrong step. */
    public static final class Damaged extends TardisEvent {
        private final FlightDanceView dance;
        private final String control;

        public Damaged(MinecraftServer server, TardisHandle tardis, FlightDanceView dance, String control) {
            super(server, tardis);
            this.dance = dance;
            this.control = control;
        }

        public FlightDanceView getDance() { return dance; }

        /** The serialized id of the damaged control. */
        public String getControl() { return control; }
    }

    /** The dance ended. */
    public static final class Ended extends TardisEvent {

        public enum Reason { GROUNDED, COMPLETED, CRASHED }

        private final FlightDanceView dance;
        private final Reason reason;

        public Ended(MinecraftServer server, TardisHandle tardis, FlightDanceView dance, Reason reason) {
            super(server, tardis);
            this.dance = dance;
            this.reason = reason;
        }

        public FlightDanceView getDance() { return dance; }

        public Reason getReason() { return reason; }
    }
}
