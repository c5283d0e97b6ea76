/*
 * Four copper weathering stages in ordinal order, each serialized by a lower-case name for saves
 * (CODEC) and for the network (STREAM); next and previous step one ordinal and stop at the ends.
 */
package com.garnelia.gallifreyslegacy.access;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum CopperStage implements StringRepresentable {
    /**
     * The serialized name here is "copper", not the constant's name.
     */
    UNAFFECTED("copper"),
    EXPOSED("exposed"),
    WEATHERED("weathered"),
    OXIDIZED("oxidized");

    public static final Codec<CopperStage> CODEC = StringRepresentable.fromEnum(CopperStage::values);
    /**
     * Decoding goes through byName, so an unknown string received on the wire becomes UNAFFECTED
     * instead of failing.
     */
    public static final StreamCodec<ByteBuf, CopperStage> STREAM =
            ByteBufCodecs.STRING_UTF8.map(CopperStage::byName, CopperStage::getSerializedName);

    private final String name;

    CopperStage(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** The next weathering stage. Saturates at OXIDIZED. */
    public CopperStage next() {
        CopperStage[] values = values();
        // For example, WEATHERED (ordinal 2) gives index 3, which is OXIDIZED; OXIDIZED gives
        // index 4, which is past the end, so it returns itself.
        int index = ordinal() + 1;
        return index >= values.length ? this : values[index];
    }

    /** The previous weathering stage. Saturates at UNAFFECTED. */
    public CopperStage previous() {
        int index = ordinal() - 1;
        return index < 0 ? this : values()[index];
    }

    public static CopperStage byName(String name) {
        for (CopperStage stage : values()) {
            if (stage.name.equals(name)) {
                return stage;
            }
        }
        return UNAFFECTED;
    }
}
