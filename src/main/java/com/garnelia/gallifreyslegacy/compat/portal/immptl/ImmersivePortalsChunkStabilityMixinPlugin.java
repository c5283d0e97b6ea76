/*
 * Passes a fixed label and the mod id "imm_ptl" to RequiredModsMixinPlugin through a no-argument
 * constructor.
 */
package com.garnelia.gallifreyslegacy.compat.portal.immptl;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

public final class ImmersivePortalsChunkStabilityMixinPlugin extends RequiredModsMixinPlugin {

    public ImmersivePortalsChunkStabilityMixinPlugin() {
        super("Immersive Portals chunk stability", "imm_ptl");
    }
}
