/*
 * Asks the server to toggle scanner aim from the portal scanner. The payload carries no data, so
 * the packet type alone is the message, and the handler calls ScannerViews.toggleFromPortal for
 * the sending player.
 */
package com.garnelia.gallifreyslegacy.network.console;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server from the TARDIS portal scanner: toggle scanner aim.
 */
public record ScannerPortalAimPayload() implements CustomPacketPayload {

    /**
     * Shared single instance: the record has no fields, so every instance is equal and decoding
     * can return this one.
     */
    public static final ScannerPortalAimPayload INSTANCE = new ScannerPortalAimPayload();

    public static final Type<ScannerPortalAimPayload> TYPE =
            new Type<>(TardisMod.id("scanner_portal_aim"));

    /**
     * A unit codec writes no bytes and always decodes to INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScannerPortalAimPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(ScannerPortalAimPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                ScannerViews.toggleFromPortal(player);
            }
        });
    }
}
