/*
 * Forwards the full door-glow list to VeilLightCompat, but only when a mod with id veil is loaded.
 * clear sends an empty list through the same check.
 */
package com.garnelia.gallifreyslegacy.client.light;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.VeilLightCompat;

import java.util.List;

/**
 * Bridge from portal light data to Veil's native light pipeline.
 */
final class PortalLightVeil {
    private PortalLightVeil() {}

    static void sync(List<PortalLightBridge.DoorGlow> allGlows) {
        if (!ImmersivePortalsClipCompat.isModLoaded("veil")) {
            return;
        }
        VeilLightCompat.syncDoorways(allGlows);
    }

    static void clear() {
        sync(List.of());
    }
}
