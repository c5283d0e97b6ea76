package com.garnelia.gallifreyslegacy.compat.portal.betterclouds;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/** Applies its mixins only when Immersive Portals, Better Clouds and micvoxy are all loaded. */
public final class BetterCloudsLayersPortalMixinPlugin extends RequiredModsMixinPlugin {

    /**
     * All three mods must be present. Without micvoxy these mixins stay off even when the other
     * two are loaded.
     */
    public BetterCloudsLayersPortalMixinPlugin() {
        super("Better Clouds extra decks in portal views", "imm_ptl", "betterclouds", "micvoxy");
    }
}
