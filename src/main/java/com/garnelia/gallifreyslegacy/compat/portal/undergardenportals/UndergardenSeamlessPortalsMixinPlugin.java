package com.garnelia.gallifreyslegacy.compat.portal.undergardenportals;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/**
 * Enables the Undergarden seamless-portal mixins only when both The Undergarden and Immersive
 * Portals are present.
 */
public final class UndergardenSeamlessPortalsMixinPlugin extends RequiredModsMixinPlugin {

    /**
     * This uses the same mod ids as the Undergarden portal plugin. Only the label differs.
     */
    public UndergardenSeamlessPortalsMixinPlugin() {
        super("Immersive Portals x The Undergarden (seamless portals)", "undergarden", "imm_ptl");
    }

}
