// Stand-in for Minecraft's ParticleTypes: the vanilla particles this mod names, and their stream codec (by registry id).
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    private ParticleTypes() {}
    private static SimpleParticleType register(String id) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(id), new SimpleParticleType(false));
    }
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke");
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark");
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType EXPLOSION = register("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke");
    public static final SimpleParticleType LAVA = register("lava");
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType WAX_OFF = register("wax_off");
    public static final SimpleParticleType WHITE_SMOKE = register("white_smoke");

    /**
     * Writes only the type's resource location and reads the type back as its own options, so
     * types with extra options lose them; Minecraft's codec also encodes each type's options.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ParticleOptions> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeResourceLocation(BuiltInRegistries.PARTICLE_TYPE.getKey(p.getType())),
            buf -> (ParticleOptions) BuiltInRegistries.PARTICLE_TYPE.get(buf.readResourceLocation()));
}
