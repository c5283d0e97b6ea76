/*
 * Notifies the client that a dimension was added or removed, with the add flag telling which. The
 * decoded payload goes to the Immersive Portals integration on the main thread. The dimension
 * travels as its resource location and is turned back into a dimension key on read.
 */
package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TardisDimensionPayload(ResourceKey<Level> dimension, boolean add) implements CustomPacketPayload {
        public static final Type<TardisDimensionPayload> TYPE =
                        new Type<>(TardisMod.id("tardis_dimension"));

        public static final StreamCodec<RegistryFriendlyByteBuf, TardisDimensionPayload> STREAM_CODEC =
                        StreamCodec.of((buf, p) -> write(buf, p), buf -> TardisDimensionPayload.read(buf));

        public static TardisDimensionPayload read(RegistryFriendlyByteBuf buf) {
                final var loc = buf.readResourceLocation();
                // Both fields are read into locals first, so the order matches write (location,
                // then flag) no matter how the constructor arguments are listed.
                final var add = buf.readBoolean();
                final var key = ResourceKey.create(Registries.DIMENSION, loc);
                return new TardisDimensionPayload(key, add);
        }

        public static void write(RegistryFriendlyByteBuf buf, TardisDimensionPayload payload) {
                buf.writeResourceLocation(payload.dimension().location());
                buf.writeBoolean(payload.add());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }

        public static void handleClient(TardisDimensionPayload payload, IPayloadContext ctx) {
                // The whole payload is handed over, so the integration reads both the key and the
                // add flag itself.
                ctx.enqueueWork(() -> ImmersivePortalsIntegration.handleClientPayload(payload));
        }
}
