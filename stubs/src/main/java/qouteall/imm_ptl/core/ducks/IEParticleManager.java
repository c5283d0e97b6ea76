// Stand-in for Immersive Portals' IEParticleManager duck (mixed into ParticleEngine by IP).
package qouteall.imm_ptl.core.ducks;

import net.minecraft.client.multiplayer.ClientLevel;

public interface IEParticleManager {
    void ip_setWorld(ClientLevel world);
}
