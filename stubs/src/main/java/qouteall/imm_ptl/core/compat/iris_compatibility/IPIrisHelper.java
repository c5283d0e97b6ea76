// Stand-in for Immersive Portals' IPIrisHelper.
package qouteall.imm_ptl.core.compat.iris_compatibility;

public class IPIrisHelper {
}
