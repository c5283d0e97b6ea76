/*
 * Clientbound sync of the replay state: whether it is active, the tick being viewed and the anchor
 * tick. write and read share one fixed byte layout: a boolean, then two 8-byte longs. handleClient
 * passes the decoded record to TardisClientChronology.handleSync on the client thread.
 */
package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.TardisClientChronology;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C: synchronize the client's replay state (active flag, view tick,
 * anchor tick).
 */
public record ChronologySyncPayload(
		boolean active,
		long viewTick,
		long anchorTick) implements CustomPacketPayload {

	public static final Type<ChronologySyncPayload> TYPE = new Type<>(TardisMod.id("chronology_sync"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ChronologySyncPayload> STREAM_CODEC = StreamCodec.of(
			ChronologySyncPayload::write,
			ChronologySyncPayload::read);

	/**
	 * Fields are read in the order write emits them; swapping the two longs would silently
	 * exchange view and anchor tick, since both have the same wire type.
	 */
	public static ChronologySyncPayload read(RegistryFriendlyByteBuf buf) {
		return new ChronologySyncPayload(
				buf.readBoolean(),
				buf.readLong(),
				buf.readLong());
	}

	public static void write(RegistryFriendlyByteBuf buf, ChronologySyncPayload payload) {
		buf.writeBoolean(payload.active());
		buf.writeLong(payload.viewTick());
		buf.writeLong(payload.anchorTick());
	}

	public static void handleClient(ChronologySyncPayload payload, IPayloadContext context) {
		// The decoded record is handed over whole on the client thread, so handleSync sees all
		// three values together.
		context.enqueueWork(() -> TardisClientChronology.handleSync(payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
