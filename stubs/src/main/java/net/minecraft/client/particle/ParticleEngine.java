// Stand-in for Minecraft's ParticleEngine: only the members this mod calls or reaches (the field "level" is read by
// name). No particle providers are registered here, so createParticle makes none.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    protected ClientLevel level;

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        return null;
    }
}
