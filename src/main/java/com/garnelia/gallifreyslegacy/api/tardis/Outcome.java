package com.garnelia.gallifreyslegacy.api.tardis;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Neutral result for public API operations. */
public sealed interface Outcome<T> permits Outcome.Ok, Outcome.Denied, Outcome.Vetoed {
    /** Success, carrying the operation's product when the operation produces one. */
    record Ok<T>(@Nullable T payload) implements Outcome<T> {
        /**
         * The payload may be null even on success, so succeeded() can be true while value() is
         * empty.
         */
        @Nullable
        public T payload() {
            return this.payload;
        }
    }

    /** The request was understood but rejected. */
    record Denied<T>(ResourceLocation reason, Component message) implements Outcome<T> {
    }

    /** Cancelled by a veto; {@code listener} names the vetoer. */
    record Vetoed<T>(ResourceLocation listener) implements Outcome<T> {
    }

    static <T> Outcome<T> ok(@Nullable T payload) {
        return new Ok<>(payload);
    }

    static <T> Outcome<T> denied(ResourceLocation reason, Component message) {
        return new Denied<>(reason, message);
    }

    static <T> Outcome<T> vetoed(ResourceLocation listener) {
        return new Vetoed<>(listener);
    }

    default boolean succeeded() {
        // The interface is sealed to exactly Ok, Denied and Vetoed, so a pattern switch over these
        // three is exhaustive.
        return this instanceof Ok;
    }

    default Optional<T> value() {
        // Empty for Denied and Vetoed, and also for an Ok whose payload is null.
        return this instanceof Ok<T> ok ? Optional.ofNullable(ok.payload()) : Optional.empty();
    }
}
