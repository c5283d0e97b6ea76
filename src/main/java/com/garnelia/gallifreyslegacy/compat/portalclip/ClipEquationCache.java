package com.garnelia.gallifreyslegacy.compat.portalclip;

import qouteall.imm_ptl.core.render.FrontClipping;

/** Remembers the last clip plane equations that Immersive Portals' {@code FrontClipping} reported. */
public final class ClipEquationCache {
    private static volatile double[] lastWorldEq; // before model-view (world space)
    private static volatile double[] lastEyeEq;   // after model-view (eye space)

    private ClipEquationCache() {}

    /**
     * Binds call this while clipping is active, so binds during portal rendering without clipping
     * can reuse the last planes.
     */
    public static void refreshFromActive() {
        double[] world = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
        double[] eye = FrontClipping.getActiveClipPlaneEquationAfterModelView();
        // Keep the previous plane when a getter returns null.
        if (world != null) {
            lastWorldEq = world;
        }
        if (eye != null) {
            lastEyeEq = eye;
        }
    }

    /**
     * Both getters return null until a non-null plane has been seen.
     */
    public static double[] getWorldEq() { return lastWorldEq; }
    public static double[] getEyeEq() { return lastEyeEq; }
}
