package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.power.ArtronPool;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The artron level of a pool is about to change / has changed, optionally attributed to a
 * sub-system. {@link Pre} is cancellable; mutate {@link Pre#setDelta} to rescale the change.
 */
public final class TardisArtronChangeEvent {

    private TardisArtronChangeEvent() {}

    /** A cancellable, rescalable change to a pool. */
    public static final class Pre extends TardisCancellableEvent {
        private final ArtronPool pool;
        /**
         * Null when the change is not attributed to any sub-system.
         */
        @Nullable
        private final ArtronSubsystem subsystem;
        private final double from;
        /**
         * This is the only mutable field: listeners may rewrite the delta, while from keeps the
         * level before the change.
         */
        private double delta;

        public Pre(MinecraftServer server, TardisHandle tardis, ArtronPool pool,
                   @Nullable ArtronSubsystem subsystem, double from, double delta) {
            super(server, tardis);
            this.pool = pool;
            this.subsystem = subsystem;
            this.from = from;
            this.delta = delta;
        }

        public ArtronPool getPool() { return pool; }

        @Nullable
        public ArtronSubsystem getSubsystem() { return subsystem; }

        public double getFrom() { return from; }

        public double getDelta() { return delta; }

        /** Rescale the change before it applies. */
        public void setDelta(double delta) { this.delta = delta; }

        /**
         * Derived on each call, so it follows setDelta; from 100 with delta -30 gives 70.
         */
        public double getTo() { return from + delta; }
    }

    /** The change applied. */
    public static final class Post extends TardisEvent {
        private final ArtronPool pool;
        @Nullable
        private final ArtronSubsystem subsystem;
        private final double from;
        /**
         * Stores the end level rather than the delta, so getDelta recomputes it; going from 100 to
         * 70 gives -30.
         */
        private final double to;

        public Post(MinecraftServer server, TardisHandle tardis, ArtronPool pool,
                    @Nullable ArtronSubsystem subsystem, double from, double to) {
            super(server, tardis);
            this.pool = pool;
            this.subsystem = subsystem;
            this.from = from;
            this.to = to;
        }

        public ArtronPool getPool() { return pool; }

        @Nullable
        public ArtronSubsystem getSubsystem() { return subsystem; }

        public double getFrom() { return from; }

        public double getTo() { return to; }

        /** The applied delta ({@code to - from}). */
        public double getDelta() { return to - from; }
    }
}
