/*
 * Sends the scanner aim state from server to client: whether aiming is on, and at what yaw, pitch
 * and zoom. ScannerAimClient.setAiming receives these on the client's main thread. Unlike the
 * client-to-server aim payload, the flag comes first on the wire, so read and write here keep
 * their own order.
 */
package com.garnelia.gallifreyslegacy.network.console;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.ScannerAimClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ScannerAimStatePayload(boolean aiming, float yaw, float pitch, float zoom) implements CustomPacketPayload {

    public static final Type<ScannerAimStatePayload> TYPE =
            new Type<>(TardisMod.id("scanner_aim_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ScannerAimStatePayload> STREAM_CODEC =
            StreamCodec.of(ScannerAimStatePayload::write, ScannerAimStatePayload::read);

    /**
     * Reads the boolean before the three floats, matching write, because a mismatched order would
     * shift every field.
     */
    public static ScannerAimStatePayload read(RegistryFriendlyByteBuf buf) {
        return new ScannerAimStatePayload(buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void write(RegistryFriendlyByteBuf buf, ScannerAimStatePayload payload) {
        buf.writeBoolean(payload.aiming);
        buf.writeFloat(payload.yaw);
        buf.writeFloat(payload.pitch);
        buf.writeFloat(payload.zoom);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Queued so the client state changes on the game thread rather than on the network thread.
     */
    public static void handleClient(ScannerAimStatePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ScannerAimClient.setAiming(
                payload.aiming(), payload.yaw(), payload.pitch(), payload.zoom()));
    }
}
