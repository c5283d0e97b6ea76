/*
 * Clientbound request to play a sound only on the receiving client. The sound id, volume and pitch
 * are written and read in that order, and the handler passes them to TardisLocalSound.play on the
 * client thread.
 */
package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.sound.TardisLocalSound;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S→C: plays a sound locally on the client with the given volume and pitch. */
public record LocalSoundPayload(ResourceLocation sound, float volume, float pitch)
		implements CustomPacketPayload {

	public static final Type<LocalSoundPayload> TYPE = new Type<>(TardisMod.id("local_sound"));
	public static final StreamCodec<FriendlyByteBuf, LocalSoundPayload> STREAM_CODEC = StreamCodec.of(
			LocalSoundPayload::write,
			LocalSoundPayload::read);

	/**
	 * Read order must mirror write: resource location first, then volume, then pitch; exchanging
	 * the two floats would swap volume and pitch without any decode error.
	 */
	public static LocalSoundPayload read(FriendlyByteBuf buf) {
		return new LocalSoundPayload(
				buf.readResourceLocation(),
				buf.readFloat(),
				buf.readFloat());
	}

	public static void write(FriendlyByteBuf buf, LocalSoundPayload payload) {
		buf.writeResourceLocation(payload.sound());
		buf.writeFloat(payload.volume());
		buf.writeFloat(payload.pitch());
	}

	public static void handleClient(LocalSoundPayload payload, IPayloadContext context) {
		// Playback is queued onto the client thread rather than run in the network handler.
		context.enqueueWork(() ->
				TardisLocalSound.play(payload.sound(), payload.volume(), payload.pitch()));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
