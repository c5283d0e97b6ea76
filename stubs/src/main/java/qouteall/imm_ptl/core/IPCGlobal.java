// Stand-in for Immersive Portals' IPCGlobal: only the members this mod uses.
package qouteall.imm_ptl.core;

import qouteall.imm_ptl.core.render.renderer.PortalRenderer;

public class IPCGlobal {
    public static PortalRenderer renderer;
}
