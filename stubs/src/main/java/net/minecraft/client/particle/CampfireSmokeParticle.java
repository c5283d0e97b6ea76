// Stand-in for Minecraft's CampfireSmokeParticle: only the members this mod calls (it is matched by type and mixed into).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class CampfireSmokeParticle extends SingleQuadParticle {
    protected CampfireSmokeParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_OPAQUE; }
}
