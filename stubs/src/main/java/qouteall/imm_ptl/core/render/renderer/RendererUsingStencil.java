// Stand-in for Immersive Portals' RendererUsingStencil.
package qouteall.imm_ptl.core.render.renderer;

public class RendererUsingStencil extends PortalRenderer {
}
