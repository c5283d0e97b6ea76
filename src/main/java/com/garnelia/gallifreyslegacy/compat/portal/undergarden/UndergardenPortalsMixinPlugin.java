package com.garnelia.gallifreyslegacy.compat.portal.undergarden;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/**
 * Enables the Undergarden portal mixins in
 * {@code com.garnelia.gallifreyslegacy.compat.portal.undergarden.mixin} only when both
 * The Undergarden and Immersive Portals are present.
 */
@SuppressWarnings("unused")
public final class UndergardenPortalsMixinPlugin extends RequiredModsMixinPlugin {

    /**
     * The first argument is the display name of this pairing. The mod ids that follow must all be
     * present.
     */
    public UndergardenPortalsMixinPlugin() {
        super("Immersive Portals x The Undergarden", "undergarden", "imm_ptl");
    }
}
