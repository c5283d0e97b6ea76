// Stand-in for Immersive Portals' MyGameRenderer.
package qouteall.imm_ptl.core.render;

public class MyGameRenderer {
}
