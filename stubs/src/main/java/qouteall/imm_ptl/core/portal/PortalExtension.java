// Stand-in for Immersive Portals' PortalExtension: per-portal physics settings the mod writes.
package qouteall.imm_ptl.core.portal;

import java.util.Map;
import java.util.WeakHashMap;

public class PortalExtension {
    private static final Map<Portal, PortalExtension> EXTENSIONS = new WeakHashMap<>();

    public double motionAffinity;
    public boolean adjustPositionAfterTeleport;

    public static synchronized PortalExtension get(Portal portal) {
        return EXTENSIONS.computeIfAbsent(portal, p -> new PortalExtension());
    }
}
