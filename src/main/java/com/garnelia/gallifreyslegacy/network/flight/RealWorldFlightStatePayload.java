/*
 * Tells the client whether real-world flight is on, passing the single boolean to
 * RealWorldFlightClient.setFlying on the client thread. It carries the state itself, one byte on
 * the wire, rather than a request to flip it.
 */
package com.garnelia.gallifreyslegacy.network.flight;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.RealWorldFlightClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RealWorldFlightStatePayload(boolean flying) implements CustomPacketPayload {

    public static final Type<RealWorldFlightStatePayload> TYPE =
            new Type<>(TardisMod.id("real_world_flight_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RealWorldFlightStatePayload> STREAM_CODEC =
            StreamCodec.of(RealWorldFlightStatePayload::write, RealWorldFlightStatePayload::read);

    /**
     * Read takes back exactly the one boolean that write sends, so the payload has no field order
     * to keep in step.
     */
    public static RealWorldFlightStatePayload read(RegistryFriendlyByteBuf buf) {
        return new RealWorldFlightStatePayload(buf.readBoolean());
    }

    public static void write(RegistryFriendlyByteBuf buf, RealWorldFlightStatePayload payload) {
        buf.writeBoolean(payload.flying);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Queued so setFlying runs on the client's game thread rather than on the network thread.
     */
    public static void handleClient(RealWorldFlightStatePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> RealWorldFlightClient.setFlying(payload.flying()));
    }
}
