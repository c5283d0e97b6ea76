// Stand-in for Immersive Portals' CollisionHelper.
package qouteall.imm_ptl.core.collision;

public class CollisionHelper {
}
