/*
 * Sends the stick input bit mask from client to server while flying, and
 * RealWorldFlight.applyStick decides what each bit means. The mask travels as a VarInt, so any int
 * value round-trips.
 */
package com.garnelia.gallifreyslegacy.network.flight;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Stick input mask while flying. */
public record RealWorldFlightInputPayload(int mask) implements CustomPacketPayload {

    public static final Type<RealWorldFlightInputPayload> TYPE =
            new Type<>(TardisMod.id("real_world_flight_input"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RealWorldFlightInputPayload> STREAM_CODEC =
            StreamCodec.of(RealWorldFlightInputPayload::write, RealWorldFlightInputPayload::read);

    /**
     * A VarInt uses seven bits per byte, so a mask up to 127 costs one byte, up to 16383 costs
     * two, and any negative mask takes the full five.
     */
    public static RealWorldFlightInputPayload read(RegistryFriendlyByteBuf buf) {
        return new RealWorldFlightInputPayload(buf.readVarInt());
    }

    public static void write(RegistryFriendlyByteBuf buf, RealWorldFlightInputPayload payload) {
        buf.writeVarInt(payload.mask);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The work is queued so applyStick runs on the server thread, and it runs only when the sender
     * is a ServerPlayer.
     */
    public static void handleServer(RealWorldFlightInputPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                RealWorldFlight.applyStick(player, payload.mask());
            }
        });
    }
}
