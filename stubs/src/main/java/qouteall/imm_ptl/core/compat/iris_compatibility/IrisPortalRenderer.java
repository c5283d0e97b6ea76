// Stand-in for Immersive Portals' IrisPortalRenderer.
package qouteall.imm_ptl.core.compat.iris_compatibility;

import qouteall.imm_ptl.core.render.renderer.PortalRenderer;

public class IrisPortalRenderer extends PortalRenderer {
}
