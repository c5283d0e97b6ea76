// Stand-in for Immersive Portals' ClientPortalAnimationManagement.
package qouteall.imm_ptl.core.portal.animation;

public class ClientPortalAnimationManagement {
}
