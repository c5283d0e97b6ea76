package com.garnelia.gallifreyslegacy.api.event;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A key for the TARDIS is about to be minted / has been minted.
 * {@link Pre} is cancellable and sees only a blank draft stack; {@link Post} carries the minted key.
 */
public final class TardisKeyMintEvent {

    private TardisKeyMintEvent() {}

    /** Mint about to happen; cancel to issue no key. */
    public static final class Pre extends TardisCancellableEvent {
        private final KeyRole role;
        @Nullable private final UUID issuedTo;
        private final ItemStack draft;

        public Pre(MinecraftServer server, TardisHandle tardis, KeyRole role, @Nullable UUID issuedTo, ItemStack draft) {
            super(server, tardis);
            this.role = role;
            this.issuedTo = issuedTo;
            this.draft = draft;
        }

        public KeyRole getRole() { return role; }

        @Nullable
        public UUID getIssuedTo() { return issuedTo; }

        /** A blank key stack; the real credential is written only after Pre passes. */
        public ItemStack getDraft() { return draft; }
    }

    /** The key was minted. */
    public static final class Post extends TardisEvent {
        private final KeyRole role;
        @Nullable private final UUID issuedTo;
        private final ItemStack stack;

        public Post(MinecraftServer server, TardisHandle tardis, KeyRole role, @Nullable UUID issuedTo, ItemStack stack) {
            super(server, tardis);
            this.role = role;
            this.issuedTo = issuedTo;
            this.stack = stack;
        }

        public KeyRole getRole() { return role; }

        @Nullable
        public UUID getIssuedTo() { return issuedTo; }

        /** The minted key. */
        public ItemStack getStack() { return stack; }
    }
}
