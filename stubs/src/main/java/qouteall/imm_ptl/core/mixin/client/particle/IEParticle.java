// Stand-in for Immersive Portals' IEParticle duck (mixed into Particle by IP).
package qouteall.imm_ptl.core.mixin.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public interface IEParticle {
    ClientLevel portal_getWorld();
}
