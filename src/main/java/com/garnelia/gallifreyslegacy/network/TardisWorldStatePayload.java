/*
 * Sends the client a snapshot of one dimension's world state: game time, day time, rain and
 * thunder levels, a packed fog sample position and a flag byte. The snapshot goes to the Immersive
 * Portals integration on the main thread. Fields are written and read in a fixed order matching
 * the record components, with the dimension first as a resource location. Two helpers decode the
 * packed values: one tests the doorway-submerged bit and one unpacks the fog position.
 */
package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record TardisWorldStatePayload(
        ResourceKey<Level> dimension,
        long gameTime,
        long dayTime,
        float rainLevel,
        float thunderLevel,
        long fogSamplePos,
        byte environmentFlags
) implements CustomPacketPayload {

    /**
     * Bit 0 of {@link #environmentFlags}: the doorway is submerged.
     */
    public static final byte FLAG_DOORWAY_SUBMERGED = 1;
    public static final CustomPacketPayload.Type<TardisWorldStatePayload> TYPE =
            new CustomPacketPayload.Type<>(TardisMod.id("tardis_world_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TardisWorldStatePayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> write(buf, p), buf -> TardisWorldStatePayload.read(buf));

    public static TardisWorldStatePayload read(RegistryFriendlyByteBuf buf) {
        ResourceLocation dim = buf.readResourceLocation();
        ResourceKey<Level> level = ResourceKey.create(Registries.DIMENSION, dim);
        // Reads run left to right through the constructor arguments, so the three longs, two
        // floats and the byte land in component order only because write emits them in that same
        // order.
        return new TardisWorldStatePayload(
                level,
                buf.readLong(),
                buf.readLong(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readLong(),
                buf.readByte()
        );
    }

    public static void write(RegistryFriendlyByteBuf buf, TardisWorldStatePayload payload) {
        buf.writeResourceLocation(payload.dimension().location());
        buf.writeLong(payload.gameTime());
        buf.writeLong(payload.dayTime());
        buf.writeFloat(payload.rainLevel());
        buf.writeFloat(payload.thunderLevel());
        buf.writeLong(payload.fogSamplePos());
        buf.writeByte(payload.environmentFlags());
    }

    public boolean doorwaySubmerged() {
        // Masks bit 0 only, so other bits are ignored; for example, flags 3 gives 3 & 1 = 1 and
        // true, while flags 2 gives 0 and false.
        return (environmentFlags & FLAG_DOORWAY_SUBMERGED) != 0;
    }

    /** {@code 0} in {@link #fogSamplePos} means no sample. */
    @Nullable
    public BlockPos fogSampleBlockPos() {
        // A nonzero value is unpacked by BlockPos.of into its x, y and z coordinates.
        return fogSamplePos == 0L ? null : BlockPos.of(fogSamplePos);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(TardisWorldStatePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ImmersivePortalsIntegration.handleClientWorldState(payload));
    }
}
