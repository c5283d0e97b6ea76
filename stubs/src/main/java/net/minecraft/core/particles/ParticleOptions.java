// Stand-in for Minecraft's ParticleOptions: a particle to spawn (spawning does nothing here).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
