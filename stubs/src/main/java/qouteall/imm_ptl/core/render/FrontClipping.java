// Stand-in for Immersive Portals' FrontClipping: the clip-plane state the mod reads and writes (nothing is clipped here).
package qouteall.imm_ptl.core.render;

import com.mojang.blaze3d.vertex.PoseStack;

import qouteall.imm_ptl.core.portal.Portal;

public class FrontClipping {
    public static boolean isClippingEnabled;
    public static double[] activeClipPlaneEquationBeforeModelView = new double[4];
    private static double[] activeClipPlaneAfterModelView = new double[4];

    public static double[] getActiveClipPlaneEquationBeforeModelView() {
        return activeClipPlaneEquationBeforeModelView;
    }

    public static double[] getActiveClipPlaneEquationAfterModelView() {
        return activeClipPlaneAfterModelView;
    }

    /**
     * Empty here, so no clip plane is set and clipping stays off, unlike Immersive Portals.
     */
    public static void setupOuterClipping(PoseStack poseStack, Portal portal) {
    }

    public static void disableClipping() {
        isClippingEnabled = false;
    }

    public static void unsetClippingUniform() {
    }
}
