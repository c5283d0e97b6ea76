/*
 * Carries a monitor page title from server to client, where the decoded title opens the monitor
 * page screen. The codec routes through the static write and read, and the handler defers opening
 * the screen to the main thread.
 */
package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.MonitorPageScreen;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MonitorPagePayload(String title) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MonitorPagePayload> TYPE =
                new CustomPacketPayload.Type<>(TardisMod.id("monitor_page"));

        public static final StreamCodec<FriendlyByteBuf, MonitorPagePayload> STREAM_CODEC =
                StreamCodec.of((buf, p) -> write(buf, p), buf -> MonitorPagePayload.read(buf));

        public static MonitorPagePayload read(FriendlyByteBuf buf) {
                // readUtf with a 256 limit rejects a longer string with a decoding error, which
                // matches the cap used on the write side.
                return new MonitorPagePayload(buf.readUtf(256));
        }

        public static void write(FriendlyByteBuf buf, MonitorPagePayload payload) {
                // A null title is written as an empty string, so the client always receives a
                // non-null title.
                buf.writeUtf(payload.title() == null ? "" : payload.title(), 256);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }

        public static void handleClient(MonitorPagePayload payload, IPayloadContext ctx) {
                // enqueueWork runs the screen opening on the client main thread instead of the
                // network thread.
                ctx.enqueueWork(() -> MonitorPageScreen.open(payload.title()));
        }
}
