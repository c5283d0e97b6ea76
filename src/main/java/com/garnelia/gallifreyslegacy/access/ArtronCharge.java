/*
 * Holds an artron charge, with a codec for saving and a stream codec for the network. Both decode
 * through the canonical constructor, so loaded or received values are clamped the same way as new
 * ones.
 */
package com.garnelia.gallifreyslegacy.access;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Persisted artron state.
 *
 * @param stored   current artrons (clamped to 0..capacity)
 * @param capacity max storable artrons (≥ 1)
 */
public record ArtronCharge(double stored, double capacity) {

    public static final Codec<ArtronCharge> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("stored").forGetter(ArtronCharge::stored),
            Codec.DOUBLE.fieldOf("capacity").forGetter(ArtronCharge::capacity)
    ).apply(i, ArtronCharge::new));

    public static final StreamCodec<ByteBuf, ArtronCharge> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, ArtronCharge::stored,
            ByteBufCodecs.DOUBLE, ArtronCharge::capacity,
            ArtronCharge::new);

    /**
     * Capacity is raised to at least 1 before stored is clamped against it; for example (5, 0)
     * becomes 1 of 1, and (-3, 10) becomes 0 of 10.
     */
    public ArtronCharge {
        capacity = Math.max(1.0, capacity);
        stored = Math.max(0.0, Math.min(stored, capacity));
    }
}
