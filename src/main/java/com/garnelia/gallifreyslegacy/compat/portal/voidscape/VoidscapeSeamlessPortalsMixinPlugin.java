package com.garnelia.gallifreyslegacy.compat.portal.voidscape;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/**
 * Enables the Voidscape seamless-portal mixins only when both Voidscape and Immersive Portals are
 * present.
 */
@SuppressWarnings("unused")
public final class VoidscapeSeamlessPortalsMixinPlugin extends RequiredModsMixinPlugin {

    public VoidscapeSeamlessPortalsMixinPlugin() {
        super("Immersive Portals x Voidscape seamless portals", "voidscape", "imm_ptl");
    }
}
