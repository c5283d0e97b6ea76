package com.garnelia.gallifreyslegacy.compat.portal.betterclouds;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/** Applies its mixins only when both Immersive Portals and Better Clouds are loaded. */
public final class QendolinCloudsPortalMixinPlugin extends RequiredModsMixinPlugin {

    /**
     * Needs imm_ptl and betterclouds; unlike the layers plugin, this one does not require micvoxy.
     */
    public QendolinCloudsPortalMixinPlugin() {
        super("Better Clouds portal views", "imm_ptl", "betterclouds");
    }
}
