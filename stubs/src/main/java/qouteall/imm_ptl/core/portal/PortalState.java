// Stand-in for Immersive Portals' PortalState.
package qouteall.imm_ptl.core.portal;

public class PortalState {
}
