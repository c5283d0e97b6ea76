// Stand-in for Immersive Portals' CustomPortalGenManager.
package qouteall.imm_ptl.core.portal.custom_portal_gen;

public class CustomPortalGenManager {
}
