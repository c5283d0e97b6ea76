// Stand-in for Immersive Portals' portal animation holder: only the default animation the mod reaches.
package qouteall.imm_ptl.core.portal.animation;

public class PortalAnimation {
    public DefaultPortalAnimation defaultAnimation = new DefaultPortalAnimation();
}
