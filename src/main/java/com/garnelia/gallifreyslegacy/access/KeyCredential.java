package com.garnelia.gallifreyslegacy.access;

import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The data carried by a TARDIS access key or a key in a keyring.
 *
 * <p>{@code keyId} is opaque and used only to look up the issued-key store for revocation;
 * {@code generation} must match the interior's lock generation, otherwise the key is stale.</p>
 *
 * <p>{@code serial} is the issuer counter value minted for this key.</p>
 */
public record KeyCredential(UUID tardisId, UUID keyId, KeyRole role, int generation, int serial) {
    /**
     * Unknown role names decode as GUEST in both the saved codec and the network codec, instead of
     * failing.
     */
    public static final Codec<KeyRole> ROLE_CODEC = Codec.STRING.xmap(
            name -> KeyRole.byNameOr(name, KeyRole.GUEST),
            KeyRole::getSerializedName);

    public static final Codec<KeyCredential> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("tardis_id").forGetter(KeyCredential::tardisId),
            UUIDUtil.CODEC.fieldOf("key_id").forGetter(KeyCredential::keyId),
            ROLE_CODEC.fieldOf("role").forGetter(KeyCredential::role),
            Codec.INT.fieldOf("generation").forGetter(KeyCredential::generation),
            Codec.INT.optionalFieldOf("serial", 0).forGetter(KeyCredential::serial)
    ).apply(i, KeyCredential::new));

    public static final StreamCodec<ByteBuf, KeyRole> ROLE_STREAM = ByteBufCodecs.STRING_UTF8
            .map(name -> KeyRole.byNameOr(name, KeyRole.GUEST), KeyRole::getSerializedName);

    public static final StreamCodec<ByteBuf, KeyCredential> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, KeyCredential::tardisId,
            UUIDUtil.STREAM_CODEC, KeyCredential::keyId,
            ROLE_STREAM, KeyCredential::role,
            ByteBufCodecs.VAR_INT, KeyCredential::generation,
            ByteBufCodecs.VAR_INT, KeyCredential::serial,
            KeyCredential::new);

    /** Credential without a serial (serial 0). */
    public KeyCredential(UUID tardisId, UUID keyId, KeyRole role, int generation) {
        this(tardisId, keyId, role, generation, 0);
    }

    /** Negative serials are clamped to 0. */
    public KeyCredential {
        // This runs for every construction path, including both codecs, so a decoded serial of -5
        // becomes 0.
        if (serial < 0) {
            serial = 0;
        }
    }
}
