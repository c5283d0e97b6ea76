package com.garnelia.gallifreyslegacy.compat.portal.voidscape;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/**
 * Enables the Voidscape portal mixins only when both Voidscape and Immersive Portals are present.
 */
@SuppressWarnings("unused")
public final class ImmersivePortalsVoidscapeMixinPlugin extends RequiredModsMixinPlugin {

    /**
     * Both the voidscape and imm_ptl mod ids are required. The first string only labels the
     * pairing.
     */
    public ImmersivePortalsVoidscapeMixinPlugin() {
        super("Immersive Portals x Voidscape", "voidscape", "imm_ptl");
    }
}
