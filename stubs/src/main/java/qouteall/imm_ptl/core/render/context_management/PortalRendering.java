// Stand-in for Immersive Portals' PortalRendering: the portal-pass state (no portal pass ever runs here).
package qouteall.imm_ptl.core.render.context_management;

import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.portal.Portal;

public class PortalRendering {
    public static boolean isRendering() {
        return false;
    }

    /** The portal being rendered through, or null outside a portal pass. */
    public static Portal getRenderingPortal() {
        return null;
    }

    public static int getPortalLayer() {
        return 0;
    }

    public static int getMaxPortalLayer() {
        return IPGlobal.maxPortalLayer;
    }

    public static Vec3 getRenderingCameraPos() {
        return null;
    }
}
