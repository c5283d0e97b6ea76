package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;

/** Tells whether rendering is currently inside an Immersive Portals portal pass. */
public final class PortalPipelineGuard {

    private PortalPipelineGuard() {}

    /**
     * True during a portal pass; the compat layer decides, so callers depend only on this class.
     */
    public static boolean isPortalSubPass() {
        return ImmersivePortalsClipCompat.isPortalRendering();
    }
}
