/*
 * Sent from client to server to name an entity in a given dimension and say whether to attack it.
 * The server passes the request to the portal reach logic for the sending player. The encoding is
 * the dimension key, then the entity id, then the attack flag, and read must take them in that
 * same order.
 */
package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.portal.TardisPortalEntityReach;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PortalEntityPayload(ResourceKey<Level> dimension, int entityId, boolean attack) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PortalEntityPayload> TYPE =
            new CustomPacketPayload.Type<>(TardisMod.id("portal_entity"));

    public static final StreamCodec<FriendlyByteBuf, PortalEntityPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> write(buf, p), buf -> PortalEntityPayload.read(buf));

    public static PortalEntityPayload read(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, which keeps the reads in the same order as
        // the writes below.
        return new PortalEntityPayload(buf.readResourceKey(Registries.DIMENSION), buf.readVarInt(), buf.readBoolean());
    }

    public static void write(FriendlyByteBuf buf, PortalEntityPayload payload) {
        buf.writeResourceKey(payload.dimension());
        // VarInt uses fewer bytes for small ids; for example, an id under 128 takes one byte.
        buf.writeVarInt(payload.entityId());
        buf.writeBoolean(payload.attack());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(PortalEntityPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The pattern check skips the request when the context player is not a ServerPlayer,
            // and the work runs queued on the main thread.
            if (ctx.player() instanceof ServerPlayer serverPlayer) {
                TardisPortalEntityReach.perform(serverPlayer, payload.dimension(), payload.entityId(), payload.attack());
            }
        });
    }
}
