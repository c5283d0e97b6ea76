// Stand-in for Minecraft's BaseAshSmokeParticle: only the members this mod calls (it is matched by type and mixed into).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class BaseAshSmokeParticle extends SingleQuadParticle {
    protected BaseAshSmokeParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_OPAQUE; }
}
