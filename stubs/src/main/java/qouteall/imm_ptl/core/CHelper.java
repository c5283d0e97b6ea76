// Stand-in for Immersive Portals' CHelper: only the members this mod calls.
package qouteall.imm_ptl.core;

import java.util.stream.Stream;

import qouteall.imm_ptl.core.portal.Portal;

public class CHelper {
    /** Portals near the client camera; no client world is rendered here, so none. */
    public static Stream<Portal> getClientNearbyPortals(double range) {
        return Stream.empty();
    }
}
