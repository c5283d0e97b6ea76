// Stand-in for Immersive Portals' portal animation holder: only the default-animation flag the mod writes.
package qouteall.imm_ptl.core.portal.animation;

public class PortalAnimation {
    public boolean defaultAnimation = true;
}
