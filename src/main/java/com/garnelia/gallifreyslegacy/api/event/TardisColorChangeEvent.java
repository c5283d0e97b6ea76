package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * The TARDIS color (0xRRGGBB) is about to change / has changed.
 * {@link Pre} is cancellable; mutate {@link Pre#setTo} to pick another color.
 */
public final class TardisColorChangeEvent {

    private TardisColorChangeEvent() {}

    /** Color change about to apply; cancel to keep the old color. */
    public static final class Pre extends TardisCancellableEvent {
        private final int from;
        private int to;

        public Pre(MinecraftServer server, TardisHandle tardis, int from, int to) {
            super(server, tardis);
            this.from = from;
            this.to = to;
        }

        public int getFrom() { return from; }

        public int getTo() { return to; }

        /** Replace the new color; only its RGB bits are kept when it applies. */
        public void setTo(int to) { this.to = to; }
    }

    /** The color changed. */
    public static final class Post extends TardisEvent {
        private final int from;
        private final int to;

        public Post(MinecraftServer server, TardisHandle tardis, int from, int to) {
            super(server, tardis);
            this.from = from;
            this.to = to;
        }

        public int getFrom() { return from; }

        public int getTo() { return to; }
    }
}
