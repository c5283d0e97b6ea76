package com.garnelia.gallifreyslegacy.compat.portal.twilightforest;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/** Applies the Twilight Forest portal mixins only when both Twilight Forest and Immersive Portals are loaded. */
public final class TwilightForestPortalMixinPlugin extends RequiredModsMixinPlugin {
    public TwilightForestPortalMixinPlugin() {
        super("Immersive Portals x Twilight Forest", "twilightforest", "imm_ptl");
    }
}
