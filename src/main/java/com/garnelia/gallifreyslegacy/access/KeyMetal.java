/*
 * Lists the metals a key can be made of. Each metal has a lowercase serialised name that is used
 * both for saved data and for the network. The two codecs resolve names differently: STREAM goes
 * through byName, which never fails, while CODEC uses the standard enum lookup.
 */
package com.garnelia.gallifreyslegacy.access;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * The metal a key is forged from. Unknown names read from the network fall back
 * to gold.
 */
public enum KeyMetal implements StringRepresentable {
	COPPER("copper"),
	IRON("iron"),
	GOLD("gold"),
	NETHERITE("netherite");

	public static final Codec<KeyMetal> CODEC = StringRepresentable.fromEnum(KeyMetal::values);
	public static final StreamCodec<ByteBuf, KeyMetal> STREAM = ByteBufCodecs.STRING_UTF8.map(KeyMetal::byName, KeyMetal::getSerializedName);

	private final String name;

	KeyMetal(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return this.name;
	}

	/**
	 * Looks for an exact, case-sensitive name match and falls back to GOLD, so an unknown or empty
	 * name never throws.
	 */
	public static KeyMetal byName(String name) {
		for (KeyMetal metal : values()) {
			if (metal.name.equals(name)) {
				return metal;
			}
		}
		return GOLD;
	}
}
