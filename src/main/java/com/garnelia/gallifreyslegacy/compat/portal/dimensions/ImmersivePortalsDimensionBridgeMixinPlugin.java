/*
 * Sets up the shared RequiredModsMixinPlugin for this bridge, passing a readable label and the mod
 * id imm_ptl.
 */
package com.garnelia.gallifreyslegacy.compat.portal.dimensions;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

public final class ImmersivePortalsDimensionBridgeMixinPlugin extends RequiredModsMixinPlugin {

    public ImmersivePortalsDimensionBridgeMixinPlugin() {
        super("Immersive Portals dimension-change bridge", "imm_ptl");
    }
}
