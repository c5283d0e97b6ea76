// Stand-in for DataFixerUpper's Either: a value that is one of two alternatives.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * This stub has only map, left and right. DataFixerUpper's Either also offers mapLeft, mapRight,
 * ifLeft, ifRight, swap and orThrow.
 */
public abstract class Either<L, R> {
    private Either() {}
    public static <L, R> Either<L, R> left(L value) { return new Left<>(value); }
    public static <L, R> Either<L, R> right(R value) { return new Right<>(value); }
    public abstract <C> C map(Function<? super L, ? extends C> l, Function<? super R, ? extends C> r);
    public abstract Optional<L> left();
    public abstract Optional<R> right();

    private static final class Left<L, R> extends Either<L, R> {
        private final L value;
        Left(L value) { this.value = value; }
        @Override public <C> C map(Function<? super L, ? extends C> l, Function<? super R, ? extends C> r) { return l.apply(value); }
        @Override public Optional<L> left() { return Optional.of(value); }
        @Override public Optional<R> right() { return Optional.empty(); }
        @Override public String toString() { return "Left[" + value + "]"; }
        @Override public boolean equals(Object o) { return o instanceof Left<?, ?> x && java.util.Objects.equals(x.value, value); }
        @Override public int hashCode() { return java.util.Objects.hashCode(value); }
    }
    private static final class Right<L, R> extends Either<L, R> {
        private final R value;
        Right(R value) { this.value = value; }
        @Override public <C> C map(Function<? super L, ? extends C> l, Function<? super R, ? extends C> r) { return r.apply(value); }
        @Override public Optional<L> left() { return Optional.empty(); }
        @Override public Optional<R> right() { return Optional.of(value); }
        @Override public String toString() { return "Right[" + value + "]"; }
        @Override public boolean equals(Object o) { return o instanceof Right<?, ?> x && java.util.Objects.equals(x.value, value); }
        @Override public int hashCode() { return java.util.Objects.hashCode(value); }
    }
}
