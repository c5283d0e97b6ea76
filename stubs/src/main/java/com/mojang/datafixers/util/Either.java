// Stand-in for DataFixerUpper's Either: a value that is one of two alternatives.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {}
    public static <L, R> Either<L, R> left(L value) { return new Left<>(value); }
    public static <L, R> Either<L, R> right(R value) { return new Right<>(value); }
    public abstract <C> C map(Function<? super L, ? extends C> l, Function<? super R, ? extends C> r);
    public abstract Optional<L> left();
    public abstract Optional<R> right();
    public <L2> Either<L2, R> mapLeft(Function<? super L, ? extends L2> f) { return map(l -> Either.<L2, R>left(f.apply(l)), Either::right); }
    public <R2> Either<L, R2> mapRight(Function<? super R, ? extends R2> f) { return map(Either::left, r -> Either.<L, R2>right(f.apply(r))); }
    public Either<L, R> ifLeft(Consumer<? super L> c) { left().ifPresent(c); return this; }
    public Either<L, R> ifRight(Consumer<? super R> c) { right().ifPresent(c); return this; }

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
