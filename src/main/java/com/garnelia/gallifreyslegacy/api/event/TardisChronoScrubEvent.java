package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * The time dial is being scrubbed to {@code targetTick}.
 * {@link Pre} is cancellable (veto the scrub); {@link Post} reports the outcome.
 */
public final class TardisChronoScrubEvent {

    private TardisChronoScrubEvent() {}

    /** Scrub about to start; cancel to prevent it. */
    public static final class Pre extends TardisCancellableEvent {
        /**
         * Read-only: a listener may cancel the scrub but cannot move its target.
         */
        private final long targetTick;

        public Pre(MinecraftServer server, TardisHandle tardis, long targetTick) {
            super(server, tardis);
            this.targetTick = targetTick;
        }

        public long getTargetTick() { return targetTick; }
    }

    /** Scrub resolved. */
    public static final class Post extends TardisEvent {
        private final long targetTick;
        /**
         * Post repeats the target so listeners need not keep Pre, and the success flag reports the
         * outcome.
         */
        private final boolean success;

        public Post(MinecraftServer server, TardisHandle tardis, long targetTick, boolean success) {
            super(server, tardis);
            this.targetTick = targetTick;
            this.success = success;
        }

        public long getTargetTick() { return targetTick; }

        public boolean isSuccess() { return success; }
    }
}
