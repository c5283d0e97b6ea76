// Stand-in for Immersive Portals' PortalRendering: the portal-pass state its renderer pushes while it draws through a portal.
package qouteall.imm_ptl.core.render.context_management;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.portal.Portal;

public class PortalRendering {
    private static final Deque<Portal> LAYERS = new ArrayDeque<>();

    /** The renderer starts drawing through this portal, one layer deeper. */
    public static void pushPortalLayer(Portal portal) {
        LAYERS.push(portal);
    }

    public static void popPortalLayer() {
        LAYERS.pop();
    }

    public static boolean isRendering() {
        return !LAYERS.isEmpty();
    }

    /** The portal being rendered through, or null outside a portal pass. */
    public static Portal getRenderingPortal() {
        return LAYERS.peek();
    }

    public static int getPortalLayer() {
        return LAYERS.size();
    }

    public static int getMaxPortalLayer() {
        return IPGlobal.maxPortalLayer;
    }

    public static Vec3 getRenderingCameraPos() {
        return null;
    }
}
