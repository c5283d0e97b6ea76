package com.garnelia.gallifreyslegacy.compat.portal.zoom;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/**
 * Applies the CinematicZoom look-speed mixins only when CinematicZoom is installed.
 */
public final class ZoomMixinPlugin extends RequiredModsMixinPlugin {

    public ZoomMixinPlugin() {
        // The first argument labels the feature; "cinematiczoom" is the mod id whose presence
        // gates these mixins.
        super("CinematicZoom look-speed scaling", "cinematiczoom");
    }
}
