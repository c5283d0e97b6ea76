/*
 * Gives the inherited RequiredModsMixinPlugin a label for the remote-world ambient tick mixins and
 * the single mod id imm_ptl.
 */
package com.garnelia.gallifreyslegacy.compat.portal.remoteworld;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

public final class ImmersivePortalsRemoteWorldMixinPlugin extends RequiredModsMixinPlugin {

    public ImmersivePortalsRemoteWorldMixinPlugin() {
        super("Immersive Portals remote-world ambient ticks",
                "imm_ptl");
    }
}
