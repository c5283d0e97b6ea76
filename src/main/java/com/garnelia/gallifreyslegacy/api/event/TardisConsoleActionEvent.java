/*
 * Wraps a console control dispatch in two event phases. Pre carries the action id and the player,
 * if any, and can be cancelled before the action runs. Post carries the same fields plus whether
 * the dispatch succeeded. Both phases store their arguments unchanged and offer no setters besides
 * cancellation.
 */
package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * A console control action is being dispatched. {@link Pre} is cancellable (veto the
 * action before it runs); {@link Post} reports the outcome.
 */
public final class TardisConsoleActionEvent {

    private TardisConsoleActionEvent() {}

    /** Action about to dispatch; cancel to prevent its execution. */
    public static final class Pre extends TardisCancellableEvent {
        private final ResourceLocation actionId;
        /**
         * Null when no player is tied to the action, so listeners must check before using it.
         */
        @Nullable
        private final ServerPlayer player;

        public Pre(MinecraftServer server, TardisHandle tardis, ResourceLocation actionId,
                   @Nullable ServerPlayer player) {
            super(server, tardis);
            this.actionId = actionId;
            this.player = player;
        }

        public ResourceLocation getActionId() { return actionId; }

        @Nullable
        public ServerPlayer getPlayer() { return player; }
    }

    /** Action dispatch resolved. */
    public static final class Post extends TardisEvent {
        private final ResourceLocation actionId;
        @Nullable
        private final ServerPlayer player;
        /**
         * Outcome of the dispatch as passed in by the poster; Pre has no such field because it
         * fires before the action runs.
         */
        private final boolean success;

        public Post(MinecraftServer server, TardisHandle tardis, ResourceLocation actionId,
                    @Nullable ServerPlayer player, boolean success) {
            super(server, tardis);
            this.actionId = actionId;
            this.player = player;
            this.success = success;
        }

        public ResourceLocation getActionId() { return actionId; }

        @Nullable
        public ServerPlayer getPlayer() { return player; }

        public boolean isSuccess() { return success; }
    }
}
