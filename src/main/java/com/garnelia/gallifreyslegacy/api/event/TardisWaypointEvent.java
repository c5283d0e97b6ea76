package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.WaypointView;

import net.minecraft.server.MinecraftServer;

/**
 * A waypoint is about to be stored or deleted ({@link Kind}) / has been.
 * {@link Pre} is cancellable; {@link Post} follows a committed change.
 */
public final class TardisWaypointEvent {

    private TardisWaypointEvent() {}

    public enum Kind { PUT, DELETE }

    /** Change about to apply; cancel to leave the waypoints as they are. */
    public static final class Pre extends TardisCancellableEvent {
        private final Kind kind;
        private final String name;
        private final WaypointView waypoint;

        public Pre(MinecraftServer server, TardisHandle tardis, Kind kind, String name, WaypointView waypoint) {
            super(server, tardis);
            this.kind = kind;
            this.name = name;
            this.waypoint = waypoint;
        }

        public Kind getKind() { return kind; }

        public String getName() { return name; }

        /** The waypoint being stored, or the one being deleted. */
        public WaypointView getWaypoint() { return waypoint; }
    }

    /** The change applied. */
    public static final class Post extends TardisEvent {
        private final Kind kind;
        private final String name;
        private final WaypointView waypoint;

        public Post(MinecraftServer server, TardisHandle tardis, Kind kind, String name, WaypointView waypoint) {
            super(server, tardis);
            this.kind = kind;
            this.name = name;
            this.waypoint = waypoint;
        }

        public Kind getKind() { return kind; }

        public String getName() { return name; }

        public WaypointView getWaypoint() { return waypoint; }
    }
}
