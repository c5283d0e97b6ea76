package com.garnelia.gallifreyslegacy.compat.portal.aether;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/** Applies the Aether portal-render mixins only when both The Aether and Immersive Portals are loaded. */
public final class AetherPortalRenderMixinPlugin extends RequiredModsMixinPlugin {

    /**
     * Gated on both aether and imm_ptl; removing either id lets these mixins apply without that
     * mod.
     */
    public AetherPortalRenderMixinPlugin() {
        super("Immersive Portals x The Aether", "aether", "imm_ptl");
    }
}
