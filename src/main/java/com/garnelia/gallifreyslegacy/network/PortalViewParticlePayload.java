/*
 * Tells the client to spawn particles in a given dimension at a point, spread over three axes with
 * a speed and count, for display in a portal view. write and read share one fixed field order:
 * dimension id, particle, three doubles for position, four floats for spread and speed, then a
 * VarInt count. The buffer is registry-aware because the particle goes through the vanilla
 * particle codec, which needs registry access. The client handler passes each field unchanged to
 * the particle effects helper on the main thread.
 */
package com.garnelia.gallifreyslegacy.network;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PortalViewParticlePayload(
        ResourceKey<Level> dimension,
        ParticleOptions particle,
        double x,
        double y,
        double z,
        float xDist,
        float yDist,
        float zDist,
        float speed,
        int count
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PortalViewParticlePayload> TYPE =
            new CustomPacketPayload.Type<>(TardisMod.id("portal_view_particle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PortalViewParticlePayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> write(buf, p), buf -> PortalViewParticlePayload.read(buf));

    public static PortalViewParticlePayload read(RegistryFriendlyByteBuf buf) {
        // The dimension travels as a bare resource location and is rebuilt here into a
        // dimension-registry key.
        ResourceLocation dim = buf.readResourceLocation();
        ResourceKey<Level> level = ResourceKey.create(Registries.DIMENSION, dim);

        // The particle must be decoded before the numeric fields, because write encodes it right
        // after the dimension.
        ParticleOptions particle = ParticleTypes.STREAM_CODEC.decode(buf);

        // Arguments are evaluated left to right, so the reads fill x, y, z, then xDist, yDist,
        // zDist, speed and count in the order write emits them.
        return new PortalViewParticlePayload(
                level,
                particle,
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readVarInt()
        );
    }

    public static void write(RegistryFriendlyByteBuf buf, PortalViewParticlePayload payload) {
        buf.writeResourceLocation(payload.dimension().location());

        ParticleTypes.STREAM_CODEC.encode(buf, payload.particle());

        buf.writeDouble(payload.x());
        buf.writeDouble(payload.y());
        buf.writeDouble(payload.z());
        buf.writeFloat(payload.xDist());
        buf.writeFloat(payload.yDist());
        buf.writeFloat(payload.zDist());
        buf.writeFloat(payload.speed());
        buf.writeVarInt(payload.count());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(PortalViewParticlePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TardisPortalParticleFx.spawnInWorld(
                payload.dimension(),
                payload.particle(),
                payload.x(),
                payload.y(),
                payload.z(),
                payload.xDist(),
                payload.yDist(),
                payload.zDist(),
                payload.speed(),
                payload.count()
        ));
    }
}
