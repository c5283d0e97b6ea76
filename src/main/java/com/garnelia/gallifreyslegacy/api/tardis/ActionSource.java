/*
 * Identifies who or what caused a shared action as a record of a kind, an optional actor UUID and
 * an optional addon id, built through static factories that set only the fields each kind uses.
 * PLAYER fills the actor. COMMAND fills the actor, which may be null. ADDON fills only the addon
 * id. SEQUENCE, DANCE, BROWNOUT, CRASH and SYSTEM leave both null.
 */
package com.garnelia.gallifreyslegacy.api.tardis;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Who/what caused a shared action: a kind plus an optional actor and addon id.
 */
public record ActionSource(Kind kind, @Nullable UUID actor, @Nullable ResourceLocation addon) {

    public enum Kind { PLAYER, COMMAND, ADDON, SEQUENCE, DANCE, BROWNOUT, CRASH, SYSTEM }

    /**
     * Copies just the player's UUID, so the record keeps no reference to the player object.
     */
    public static ActionSource player(ServerPlayer player) {
        return new ActionSource(Kind.PLAYER, player.getUUID(), null);
    }

    public static ActionSource player(UUID uuid) {
        return new ActionSource(Kind.PLAYER, uuid, null);
    }

    /**
     * Passing null yields a COMMAND source whose actor() returns null.
     */
    public static ActionSource command(@Nullable UUID actor) {
        return new ActionSource(Kind.COMMAND, actor, null);
    }

    public static ActionSource addon(ResourceLocation addon) {
        return new ActionSource(Kind.ADDON, null, addon);
    }

    public static ActionSource sequence() {
        return new ActionSource(Kind.SEQUENCE, null, null);
    }

    public static ActionSource dance() {
        return new ActionSource(Kind.DANCE, null, null);
    }

    public static ActionSource brownout() {
        return new ActionSource(Kind.BROWNOUT, null, null);
    }

    public static ActionSource crash() {
        return new ActionSource(Kind.CRASH, null, null);
    }

    public static ActionSource system() {
        return new ActionSource(Kind.SYSTEM, null, null);
    }

    /** The acting player, or {@code null} if there is none. */
    @Nullable
    public UUID actor() {
        return this.actor;
    }

    @Nullable
    public ResourceLocation addon() {
        return this.addon;
    }
}
