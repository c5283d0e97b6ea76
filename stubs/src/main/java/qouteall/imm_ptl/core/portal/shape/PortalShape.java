// Stand-in for Immersive Portals' PortalShape: only the members this mod calls.
package qouteall.imm_ptl.core.portal.shape;

import net.minecraft.world.phys.AABB;

import qouteall.imm_ptl.core.portal.animation.UnilateralPortalState;

public interface PortalShape {
    boolean isBoxInPortalProjection(UnilateralPortalState state, AABB box);

    AABB getBoundingBox(UnilateralPortalState state, boolean shrinkABit, double boxExpand);
}
