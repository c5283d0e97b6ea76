package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * A return-to-now transit is being initiated. {@link Pre} is cancellable (veto
 * the return); {@link Post} reports the outcome.
 */
public final class TardisChronoReturnEvent {

    private TardisChronoReturnEvent() {}

    /** Return about to start; cancel to prevent the transit. */
    public static final class Pre extends TardisCancellableEvent {
        /**
         * Carries no data beyond the TARDIS, so cancelling is the only choice a listener has.
         */
        public Pre(MinecraftServer server, TardisHandle tardis) {
            super(server, tardis);
        }
    }

    /** Return resolved. */
    public static final class Post extends TardisEvent {
        /**
         * False when the return resolved without succeeding.
         */
        private final boolean success;

        public Post(MinecraftServer server, TardisHandle tardis, boolean success) {
            super(server, tardis);
            this.success = success;
        }

        public boolean isSuccess() { return success; }
    }
}
