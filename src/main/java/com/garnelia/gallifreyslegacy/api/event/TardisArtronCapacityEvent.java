package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.server.MinecraftServer;

/**
 * The TARDIS artron capacity tier changes. {@link Pre} is cancellable (block the change);
 * {@link Post} notifies after.
 */
public final class TardisArtronCapacityEvent {

    private TardisArtronCapacityEvent() {}

    /** Tier about to change; cancel to hold the level at {@code fromTier}. */
    public static final class Pre extends TardisCancellableEvent {
        private final int fromTier;
        /**
         * Both tiers are fixed at construction, so a listener can cancel the change but cannot
         * retarget it.
         */
        private final int toTier;

        public Pre(MinecraftServer server, TardisHandle tardis, int fromTier, int toTier) {
            super(server, tardis);
            this.fromTier = fromTier;
            this.toTier = toTier;
        }

        public int getFromTier() { return fromTier; }

        public int getToTier() { return toTier; }
    }

    /** The tier changed. */
    public static final class Post extends TardisEvent {
        private final int fromTier;
        /**
         * Mirrors Pre without the cancel flag and reports the two tiers the change went between.
         */
        private final int toTier;

        public Post(MinecraftServer server, TardisHandle tardis, int fromTier, int toTier) {
            super(server, tardis);
            this.fromTier = fromTier;
            this.toTier = toTier;
        }

        public int getFromTier() { return fromTier; }

        public int getToTier() { return toTier; }
    }
}
