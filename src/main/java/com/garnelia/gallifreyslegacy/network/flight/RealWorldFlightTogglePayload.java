/*
 * Asks the server to toggle real-world flight for the sending player by calling
 * RealWorldFlight.toggle. The payload holds no data, so each packet is only a request to flip the
 * current state.
 */
package com.garnelia.gallifreyslegacy.network.flight;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RealWorldFlightTogglePayload() implements CustomPacketPayload {

    public static final RealWorldFlightTogglePayload INSTANCE = new RealWorldFlightTogglePayload();

    public static final Type<RealWorldFlightTogglePayload> TYPE =
            new Type<>(TardisMod.id("real_world_flight_toggle"));

    /**
     * Unit codec: nothing is written, and decoding yields the shared INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RealWorldFlightTogglePayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Queued to the server thread, and senders that are not a ServerPlayer are skipped.
     */
    public static void handleServer(RealWorldFlightTogglePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                RealWorldFlight.toggle(player);
            }
        });
    }
}
