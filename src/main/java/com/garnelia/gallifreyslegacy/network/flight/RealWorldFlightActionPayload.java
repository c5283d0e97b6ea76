/*
 * Sends one flight action code from client to server, where RealWorldFlight.applyAction interprets
 * it for the sending player on the main thread. What each code means is decided there, not in this
 * payload.
 */
package com.garnelia.gallifreyslegacy.network.flight;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RealWorldFlightActionPayload(int action) implements CustomPacketPayload {

    public static final Type<RealWorldFlightActionPayload> TYPE =
            new Type<>(TardisMod.id("real_world_flight_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RealWorldFlightActionPayload> STREAM_CODEC =
            StreamCodec.of(RealWorldFlightActionPayload::write, RealWorldFlightActionPayload::read);

    /**
     * readByte sign-extends, so only codes from -128 to 127 survive the trip. Writing 200 keeps
     * the low eight bits, and the value reads back as -56.
     */
    public static RealWorldFlightActionPayload read(RegistryFriendlyByteBuf buf) {
        return new RealWorldFlightActionPayload(buf.readByte());
    }

    public static void write(RegistryFriendlyByteBuf buf, RealWorldFlightActionPayload payload) {
        buf.writeByte(payload.action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Queued onto the server thread, and packets whose sender is not a ServerPlayer are dropped.
     */
    public static void handleServer(RealWorldFlightActionPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                RealWorldFlight.applyAction(player, payload.action());
            }
        });
    }
}
