// Stand-in for Immersive Portals' RendererUsingFrameBuffer.
package qouteall.imm_ptl.core.render.renderer;

public class RendererUsingFrameBuffer extends PortalRenderer {
}
