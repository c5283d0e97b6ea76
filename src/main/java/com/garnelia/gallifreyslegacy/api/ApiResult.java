/*
 * Wraps an action's outcome as a non-null status plus an optional value and message. Only the ok
 * factories set a value, and the no-argument cancelled and notFound factories fill in a default
 * message. Callers test isOk or isCancelled, read value or orElse, and chain ifOk or map, where
 * map runs the mapper only on OK and otherwise carries the status and message over with no value.
 */
package com.garnelia.gallifreyslegacy.api;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/** Typed result envelope for API actions. */
public final class ApiResult<T> {
    public enum Status {
        OK,
        CANCELLED,
        NOT_FOUND,
        INVALID,
        FAILED
    }

    private final Status status;
    @Nullable
    private final T value;
    @Nullable
    private final String message;

    private ApiResult(Status status, @Nullable T value, @Nullable String message) {
        // A null status throws NullPointerException here, so the status checks below always
        // compare against a real constant.
        this.status = Objects.requireNonNull(status, "status");
        this.value = value;
        this.message = message;
    }

    public static <T> ApiResult<T> ok(@Nullable T value) {
        return new ApiResult<>(Status.OK, value, null);
    }

    public static ApiResult<Void> ok() {
        return new ApiResult<Void>(Status.OK, null, null);
    }

    public static <T> ApiResult<T> cancelled() {
        return new ApiResult<>(Status.CANCELLED, null, "cancelled");
    }

    public static <T> ApiResult<T> cancelled(String message) {
        return new ApiResult<>(Status.CANCELLED, null, message);
    }

    public static <T> ApiResult<T> notFound() {
        return new ApiResult<>(Status.NOT_FOUND, null, "not_found");
    }

    public static <T> ApiResult<T> notFound(String message) {
        return new ApiResult<>(Status.NOT_FOUND, null, message);
    }

    public static <T> ApiResult<T> invalid(String message) {
        return new ApiResult<>(Status.INVALID, null, message);
    }

    public static <T> ApiResult<T> failed(String message) {
        return new ApiResult<>(Status.FAILED, null, message);
    }

    public Status status() {
        return this.status;
    }

    public boolean isOk() {
        return this.status == Status.OK;
    }

    public boolean isCancelled() {
        return this.status == Status.CANCELLED;
    }

    /**
     * An OK result holding null, as from ok() or ok(null), gives an empty Optional, so emptiness
     * alone does not mean failure.
     */
    public Optional<T> value() {
        return Optional.ofNullable(this.value);
    }

    @Nullable
    public T orElse(@Nullable T fallback) {
        // Returns the fallback for an OK result holding null too, not only for other statuses.
        return this.value != null ? this.value : fallback;
    }

    @Nullable
    public String message() {
        return this.message;
    }

    public ApiResult<T> ifOk(Consumer<T> consumer) {
        if (this.isOk()) {
            // The consumer can receive null when the OK value is null.
            consumer.accept(this.value);
        }
        return this;
    }

    public <U> ApiResult<U> map(Function<? super T, ? extends U> mapper) {
        if (!this.isOk()) {
            // For example, a notFound() result maps to NOT_FOUND with message "not_found" and no
            // value.
            return new ApiResult<>(this.status, null, this.message);
        }
        return new ApiResult<>(Status.OK, mapper.apply(this.value), this.message);
    }
}
