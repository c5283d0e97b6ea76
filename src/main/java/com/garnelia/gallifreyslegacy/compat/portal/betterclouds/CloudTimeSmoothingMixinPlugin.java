package com.garnelia.gallifreyslegacy.compat.portal.betterclouds;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/** Applies the cloud time smoothing only when Better Clouds is loaded. */
public final class CloudTimeSmoothingMixinPlugin extends RequiredModsMixinPlugin {

    /**
     * Only betterclouds is required, so smoothing also applies without Immersive Portals.
     */
    public CloudTimeSmoothingMixinPlugin() {
        super("Better Clouds time-skip smoothing", "betterclouds");
    }
}
