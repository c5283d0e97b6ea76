package com.garnelia.gallifreyslegacy.compat.portal.dh;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/**
 * Applies the LOD-inside-portals mixins only when both Distant Horizons and Immersive
 * Portals are present. The Distant Horizons targets in the mixin classes are
 * {@code @Pseudo} with {@code require = 0}, so a missing target does not stop startup.
 */
public final class DistantHorizonsPortalsMixinPlugin extends RequiredModsMixinPlugin {
    /**
     * Both mod ids must be loaded for these mixins to apply; the first argument only labels the
     * group.
     */
    public DistantHorizonsPortalsMixinPlugin() {
        super("Distant Horizons x Immersive Portals", "distanthorizons", "imm_ptl");
    }
}
