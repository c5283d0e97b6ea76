// Stand-in for Immersive Portals' IPGlobal: the render settings this mod reads and writes.
package qouteall.imm_ptl.core;

public class IPGlobal {
    public static int maxPortalLayer = 5;
    public static int portalRenderLimit = 200;
    public static boolean reducedPortalRendering;
    public static RenderMode renderMode = RenderMode.normal;

    public enum RenderMode {
        normal, compatibility, debug, none
    }
}
