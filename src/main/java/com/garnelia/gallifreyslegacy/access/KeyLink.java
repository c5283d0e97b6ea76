/*
 * Holds what a key shows and records about its linked TARDIS: names, the issued-to player, colour,
 * exterior type, last known place and several status flags. It can be serialised two ways. CODEC
 * saves it as named fields. STREAM_CODEC writes the same fields as a fixed-order byte sequence for
 * the network. Because the record is immutable, the with* methods return copies that differ in one
 * flag.
 */
package com.garnelia.gallifreyslegacy.access;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public record KeyLink(
	String tardisName, String ownerName, String issuedToName, UUID issuedTo, int color, String exteriorType,
	boolean locked,
	Optional<ResourceLocation> lastDimension, Optional<BlockPos> lastPos,
	boolean destroyed, boolean stale, boolean revoked,
	long syncedAtTick,
	boolean deadlocked) {

	/**
	 * Every field is optional, so a saved entry with missing fields still decodes, taking the
	 * default given beside each name. This lets partial or older data load without an error.
	 */
	public static final Codec<KeyLink> CODEC = RecordCodecBuilder.create(instance -> instance
		.group(
			Codec.STRING.optionalFieldOf("tardis_name", "").forGetter(KeyLink::tardisName),
			Codec.STRING.optionalFieldOf("owner_name", "").forGetter(KeyLink::ownerName),
			Codec.STRING.optionalFieldOf("issued_to_name", "").forGetter(KeyLink::issuedToName),
			UUIDUtil.CODEC.optionalFieldOf("issued_to", new UUID(0L, 0L)).forGetter(KeyLink::issuedTo),
			Codec.INT.optionalFieldOf("color", 0x4A6FE3).forGetter(KeyLink::color),
			Codec.STRING.optionalFieldOf("exterior_type", "").forGetter(KeyLink::exteriorType),
			Codec.BOOL.optionalFieldOf("locked", false).forGetter(KeyLink::locked),
			ResourceLocation.CODEC.optionalFieldOf("last_dimension").forGetter(KeyLink::lastDimension),
			BlockPos.CODEC.optionalFieldOf("last_pos").forGetter(KeyLink::lastPos),
			Codec.BOOL.optionalFieldOf("destroyed", false).forGetter(KeyLink::destroyed),
			Codec.BOOL.optionalFieldOf("stale", false).forGetter(KeyLink::stale),
			Codec.BOOL.optionalFieldOf("revoked", false).forGetter(KeyLink::revoked),
			Codec.LONG.optionalFieldOf("synced_at", 0L).forGetter(KeyLink::syncedAtTick),
			Codec.BOOL.optionalFieldOf("deadlocked", false).forGetter(KeyLink::deadlocked))
		.apply(instance, KeyLink::new));

	/**
	 * Decode reads the fields in exactly the order that encode writes them, so adding, removing or
	 * reordering a field means changing both methods the same way, or every later field will be
	 * misread.
	 */
	public static final StreamCodec<ByteBuf, KeyLink> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public KeyLink decode(ByteBuf buf) {
			// Java evaluates constructor arguments left to right, so the order of these arguments
			// is the order the fields are read from the buffer and must match the record component
			// order.
			return new KeyLink(
				ByteBufCodecs.STRING_UTF8.decode(buf),
				ByteBufCodecs.STRING_UTF8.decode(buf),
				ByteBufCodecs.STRING_UTF8.decode(buf),
				UUIDUtil.STREAM_CODEC.decode(buf),
				ByteBufCodecs.INT.decode(buf),
				ByteBufCodecs.STRING_UTF8.decode(buf),
				ByteBufCodecs.BOOL.decode(buf),
				ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC).decode(buf),
				ByteBufCodecs.optional(BlockPos.STREAM_CODEC).decode(buf),
				ByteBufCodecs.BOOL.decode(buf),
				ByteBufCodecs.BOOL.decode(buf),
				ByteBufCodecs.BOOL.decode(buf),
				ByteBufCodecs.VAR_LONG.decode(buf),
				ByteBufCodecs.BOOL.decode(buf));
		}

		@Override
		public void encode(ByteBuf buf, KeyLink value) {
			ByteBufCodecs.STRING_UTF8.encode(buf, value.tardisName());
			ByteBufCodecs.STRING_UTF8.encode(buf, value.ownerName());
			ByteBufCodecs.STRING_UTF8.encode(buf, value.issuedToName());
			UUIDUtil.STREAM_CODEC.encode(buf, value.issuedTo());
			ByteBufCodecs.INT.encode(buf, value.color());
			ByteBufCodecs.STRING_UTF8.encode(buf, value.exteriorType());
			ByteBufCodecs.BOOL.encode(buf, value.locked());
			// Each optional is written with a presence marker ahead of its value, so an empty
			// dimension or position takes up almost no room.
			ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC).encode(buf, value.lastDimension());
			ByteBufCodecs.optional(BlockPos.STREAM_CODEC).encode(buf, value.lastPos());
			ByteBufCodecs.BOOL.encode(buf, value.destroyed());
			ByteBufCodecs.BOOL.encode(buf, value.stale());
			ByteBufCodecs.BOOL.encode(buf, value.revoked());
			// A variable-length long keeps small tick counts down to a few bytes instead of a
			// fixed eight.
			ByteBufCodecs.VAR_LONG.encode(buf, value.syncedAtTick());
			ByteBufCodecs.BOOL.encode(buf, value.deadlocked());
		}
	};

	/**
	 * Each with* copy keeps every other field as it was, syncedAtTick included, so changing a flag
	 * does not mark the link as freshly synced.
	 */
	public KeyLink withDestroyed(boolean value) {
		return new KeyLink(tardisName, ownerName, issuedToName, issuedTo, color, exteriorType, locked,
			lastDimension, lastPos, value, stale, revoked, syncedAtTick, deadlocked);
	}

	public KeyLink withStale(boolean value) {
		return new KeyLink(tardisName, ownerName, issuedToName, issuedTo, color, exteriorType, locked,
			lastDimension, lastPos, destroyed, value, revoked, syncedAtTick, deadlocked);
	}

	public KeyLink withRevoked(boolean value) {
		return new KeyLink(tardisName, ownerName, issuedToName, issuedTo, color, exteriorType, locked,
			lastDimension, lastPos, destroyed, stale, value, syncedAtTick, deadlocked);
	}

	public KeyLink withDeadlocked(boolean value) {
		return new KeyLink(tardisName, ownerName, issuedToName, issuedTo, color, exteriorType, locked,
			lastDimension, lastPos, destroyed, stale, revoked, syncedAtTick, value);
	}
}
