package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * The TARDIS name is about to change / has changed. An empty name means no name.
 * {@link Pre} is cancellable; mutate {@link Pre#setTo} to rename it differently.
 */
public final class TardisNameChangeEvent {

    private TardisNameChangeEvent() {}

    /** Rename about to apply; cancel to keep the old name. */
    public static final class Pre extends TardisCancellableEvent {
        private final String from;
        private String to;

        public Pre(MinecraftServer server, TardisHandle tardis, String from, String to) {
            super(server, tardis);
            this.from = from;
            this.to = to;
        }

        public String getFrom() { return from; }

        public String getTo() { return to; }

        /** Replace the new name; null stands for no name. */
        public void setTo(String to) { this.to = to == null ? "" : to; }
    }

    /** The rename applied. */
    public static final class Post extends TardisEvent {
        private final String from;
        private final String to;

        public Post(MinecraftServer server, TardisHandle tardis, String from, String to) {
            super(server, tardis);
            this.from = from;
            this.to = to;
        }

        public String getFrom() { return from; }

        public String getTo() { return to; }
    }
}
