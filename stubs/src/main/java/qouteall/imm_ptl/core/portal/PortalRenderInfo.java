// Stand-in for Immersive Portals' PortalRenderInfo.
package qouteall.imm_ptl.core.portal;

public class PortalRenderInfo {
}
