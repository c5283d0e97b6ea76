package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;

import net.minecraft.server.MinecraftServer;

/**
 * A door leaf is toggled open/closed. {@link Pre} is cancellable (block the toggle);
 * mutate {@link Pre#setOpening} to redirect it. {@link Post} notifies after it applies.
 */
public final class TardisDoorToggleEvent {

    private TardisDoorToggleEvent() {}

    /** Toggle about to apply; cancel to prevent, or mutate {@link #setOpening} to redirect. */
    public static final class Pre extends TardisCancellableEvent {
        private final DoorLeaf leaf;
        /**
         * Mutable so a listener can turn an open into a close or the reverse; the leaf itself
         * stays fixed.
         */
        private boolean opening;

        public Pre(MinecraftServer server, TardisHandle tardis, DoorLeaf leaf, boolean opening) {
            super(server, tardis);
            this.leaf = leaf;
            this.opening = opening;
        }

        public DoorLeaf getLeaf() { return leaf; }

        public boolean isOpening() { return opening; }

        /** Redirect the toggle before it applies. */
        public void setOpening(boolean opening) { this.opening = opening; }
    }

    /** The toggle applied. */
    public static final class Post extends TardisEvent {
        private final DoorLeaf leaf;
        private final boolean opening;

        /**
         * Not cancellable; it reports the leaf and the direction it was constructed with.
         */
        public Post(MinecraftServer server, TardisHandle tardis, DoorLeaf leaf, boolean opening) {
            super(server, tardis);
            this.leaf = leaf;
            this.opening = opening;
        }

        public DoorLeaf getLeaf() { return leaf; }

        public boolean isOpening() { return opening; }
    }
}
