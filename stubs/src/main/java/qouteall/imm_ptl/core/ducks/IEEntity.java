// Stand-in for Immersive Portals' IEEntity duck (mixed into Entity by IP).
package qouteall.imm_ptl.core.ducks;

import net.minecraft.world.entity.Entity;

import qouteall.imm_ptl.core.portal.Portal;

public interface IEEntity {
    Portal ip_getCollidingPortal();

    void ip_notifyCollidingWithPortal(Entity portal);

    boolean ip_isRecentlyCollidingWithPortal();
}
