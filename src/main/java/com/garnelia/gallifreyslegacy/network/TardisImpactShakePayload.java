/*
 * Carries a TARDIS id, a float strength and a kind byte. The client hands all three to the impact
 * shake handler on the main thread. The wire format is the UUID, then the float, then a single
 * byte, read back in the same order.
 */
package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.TardisImpactShake;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: applies a TARDIS impact shake of the given strength and kind.
 */
public record TardisImpactShakePayload(UUID tardisId, float strength, byte kind) implements CustomPacketPayload {

        /**
         * The KIND_ constants are the codes carried in the kind byte. read keeps whatever byte
         * arrives and passes it on as is.
         */
        public static final byte KIND_GRAVITY_LAND = 0;
        public static final byte KIND_IMPACT_WALL = 1;
        public static final byte KIND_IMPACT_LAND = 2;

        public static final Type<TardisImpactShakePayload> TYPE =
                new Type<>(TardisMod.id("tardis_impact_shake"));

        public static final StreamCodec<FriendlyByteBuf, TardisImpactShakePayload> STREAM_CODEC =
                StreamCodec.of((buf, p) -> write(buf, p), buf -> read(buf));

        public static TardisImpactShakePayload read(FriendlyByteBuf buf) {
                // Constructor arguments evaluate left to right, so UUID, strength and kind are
                // read in the order write emits them.
                return new TardisImpactShakePayload(buf.readUUID(), buf.readFloat(), buf.readByte());
        }

        public static void write(FriendlyByteBuf buf, TardisImpactShakePayload payload) {
                buf.writeUUID(payload.tardisId());
                buf.writeFloat(payload.strength());
                buf.writeByte(payload.kind());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }

        public static void handleClient(TardisImpactShakePayload payload, IPayloadContext ctx) {
                ctx.enqueueWork(() -> TardisImpactShake.applyFromServer(
                                payload.tardisId(), payload.strength(), payload.kind()));
        }
}
