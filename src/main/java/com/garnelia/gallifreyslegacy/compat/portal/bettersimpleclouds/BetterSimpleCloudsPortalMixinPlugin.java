package com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/** Applies the Better Simple Clouds portal mixins only when both Better Simple Clouds and Immersive Portals are loaded. */
public final class BetterSimpleCloudsPortalMixinPlugin extends RequiredModsMixinPlugin {
    public BetterSimpleCloudsPortalMixinPlugin() {
        super("Immersive Portals x Better Simple Clouds", "bettersimpleclouds", "imm_ptl");
    }
}
