// Stand-in for Immersive Portals' PortalRenderer: only the members this mod calls.
package qouteall.imm_ptl.core.render.renderer;

public abstract class PortalRenderer {
    /** Picks the renderer for the current render mode; there is only one state here. */
    public static void switchToCorrectRenderer() {
    }
}
