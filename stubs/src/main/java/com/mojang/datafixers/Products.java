// Stand-in for DataFixerUpper's Products: the field groups of a RecordCodecBuilder, applied to a constructor.
package com.mojang.datafixers;

import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class Products {
    private Products() {}
    public record P1<O, T1>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        /**
         * apply never uses instance: it passes the field list to RecordCodecBuilder.combine and
         * casts the values in a[0], a[1] and so on to T1, T2 and so on, in the order of fields. In
         * DataFixerUpper each product holds one App per field and apply goes through the given
         * Applicative. P2 to P16 below work the same way with more slots.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, java.util.function.Function<T1, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0])); }
    }
    public record P2<O, T1, T2>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, java.util.function.BiFunction<T1, T2, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1])); }
    }
    public record P3<O, T1, T2, T3>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function3<T1, T2, T3, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2])); }
    }
    public record P4<O, T1, T2, T3, T4>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function4<T1, T2, T3, T4, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3])); }
    }
    public record P5<O, T1, T2, T3, T4, T5>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function5<T1, T2, T3, T4, T5, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4])); }
    }
    public record P6<O, T1, T2, T3, T4, T5, T6>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function6<T1, T2, T3, T4, T5, T6, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5])); }
    }
    public record P7<O, T1, T2, T3, T4, T5, T6, T7>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function7<T1, T2, T3, T4, T5, T6, T7, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6])); }
    }
    public record P8<O, T1, T2, T3, T4, T5, T6, T7, T8>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7])); }
    }
    public record P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8])); }
    }
    public record P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9])); }
    }
    public record P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10])); }
    }
    public record P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11])); }
    }
    public record P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12])); }
    }
    public record P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13])); }
    }
    public record P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14])); }
    }
    public record P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16>(java.util.List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, R> f) { return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14], (T16) a[15])); }
    }
}
