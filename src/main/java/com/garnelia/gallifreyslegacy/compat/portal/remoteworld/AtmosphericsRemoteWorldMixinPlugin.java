/*
 * Gives the inherited RequiredModsMixinPlugin a label for the Atmospherics remote-world mist
 * mixins and the mod ids imm_ptl and atmospherics.
 */
package com.garnelia.gallifreyslegacy.compat.portal.remoteworld;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

public final class AtmosphericsRemoteWorldMixinPlugin extends RequiredModsMixinPlugin {

    public AtmosphericsRemoteWorldMixinPlugin() {
        super("Immersive Portals x Atmospherics remote-world mist",
                "imm_ptl", "atmospherics");
    }
}
