/*
 * Carries the scanner view's yaw, pitch, zoom and a release flag from client to server, where the
 * handler passes them to ScannerViews.applyAim for the sending player on the main thread. The
 * codec writes the four fields in a fixed order and read takes them back in that same order, so
 * the two methods must change together.
 */
package com.garnelia.gallifreyslegacy.network.console;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server scanner aim. */
public record ScannerAimPayload(float yaw, float pitch, float zoom, boolean release) implements CustomPacketPayload {

    public static final Type<ScannerAimPayload> TYPE =
            new Type<>(TardisMod.id("scanner_aim"));

    /**
     * Pairs write and read as encoder and decoder, so each payload costs three 4-byte floats plus
     * one boolean byte, which comes to 13 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScannerAimPayload> STREAM_CODEC =
            StreamCodec.of(ScannerAimPayload::write, ScannerAimPayload::read);

    public static ScannerAimPayload read(RegistryFriendlyByteBuf buf) {
        return new ScannerAimPayload(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean());
    }

    public static void write(RegistryFriendlyByteBuf buf, ScannerAimPayload payload) {
        buf.writeFloat(payload.yaw);
        buf.writeFloat(payload.pitch);
        buf.writeFloat(payload.zoom);
        buf.writeBoolean(payload.release);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Network handlers run off the game thread, so the work is queued, and a context whose player
     * is not a ServerPlayer is ignored.
     */
    public static void handleServer(ScannerAimPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                ScannerViews.applyAim(player, payload.yaw, payload.pitch, payload.zoom, payload.release);
            }
        });
    }
}
