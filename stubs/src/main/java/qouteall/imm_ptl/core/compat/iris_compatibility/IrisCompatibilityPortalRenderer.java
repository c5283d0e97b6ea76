// Stand-in for Immersive Portals' IrisCompatibilityPortalRenderer.
package qouteall.imm_ptl.core.compat.iris_compatibility;

import qouteall.imm_ptl.core.render.renderer.PortalRenderer;

public class IrisCompatibilityPortalRenderer extends PortalRenderer {
}
