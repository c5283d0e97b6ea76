/*
 * Clientbound payload with no data that, when received, defers calm() to the client's main thread.
 * calm() silences CloisterFlash, stops the mod's looping cloister sound in the block category, and
 * sweeps particles only if the player is inside a TARDIS interior and the particle engine
 * implements ParticleSweep.
 */
package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.CloisterFlash;
import com.garnelia.gallifreyslegacy.client.ParticleSweep;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C: silences the cloister flash and its sound, and sweeps particles when the player
 * is inside a TARDIS interior.
 */
public record CabinCalmPayload() implements CustomPacketPayload {

	public static final Type<CabinCalmPayload> TYPE = new Type<>(TardisMod.id("cabin_calm"));
	/**
	 * StreamCodec.unit writes no bytes and decodes to this one shared instance, so only the
	 * payload type identifies the packet.
	 */
	public static final StreamCodec<FriendlyByteBuf, CabinCalmPayload> STREAM_CODEC =
			StreamCodec.unit(new CabinCalmPayload());

	public static void handleClient(CabinCalmPayload payload, IPayloadContext context) {
		// Handlers run off the main thread, so the sound and particle work is queued onto the
		// client thread instead of running here.
		context.enqueueWork(CabinCalmPayload::calm);
	}

	private static void calm() {
		// Silence the cloister flash and stop its looping sound.
		CloisterFlash.silence();
		Minecraft mc = Minecraft.getInstance();
		// The sound stop is guarded by a null check on the sound manager, while the flash is
		// silenced unconditionally.
		if (mc.getSoundManager() != null) {
			mc.getSoundManager().stop(TardisMod.id("tardis/cloister"), SoundSource.BLOCKS);
		}
		// The sweep needs both conditions; outside an interior, or with an engine lacking
		// ParticleSweep, the flash and sound still stop but particles are left alone.
		if (TardisClientScan.isPlayerInTardisInterior() && mc.particleEngine instanceof ParticleSweep sweep) {
			sweep.gallifreyslegacy$sweep();
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
