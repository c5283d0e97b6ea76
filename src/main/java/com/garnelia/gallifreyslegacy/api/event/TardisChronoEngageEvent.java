package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * The time dial is being engaged — a time jump to {@code targetTick}.
 * {@link Pre} is cancellable (veto the jump); {@link Post} reports the outcome.
 */
public final class TardisChronoEngageEvent {

    private TardisChronoEngageEvent() {}

    /** Engage about to start; cancel to prevent the jump. */
    public static final class Pre extends TardisCancellableEvent {
        /**
         * Fixed: listeners can veto the jump but cannot change the tick it goes to.
         */
        private final long targetTick;

        public Pre(MinecraftServer server, TardisHandle tardis, long targetTick) {
            super(server, tardis);
            this.targetTick = targetTick;
        }

        public long getTargetTick() { return targetTick; }
    }

    /** Engage resolved. */
    public static final class Post extends TardisEvent {
        private final long targetTick;
        /**
         * False when the engage resolved without the jump succeeding; the target is repeated so
         * listeners need not keep Pre.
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
