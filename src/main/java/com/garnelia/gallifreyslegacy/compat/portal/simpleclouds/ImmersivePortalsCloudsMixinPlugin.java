/*
 * Gives the inherited RequiredModsMixinPlugin a label for the Simple Clouds portal mixins and the
 * mod ids simpleclouds and imm_ptl.
 */
package com.garnelia.gallifreyslegacy.compat.portal.simpleclouds;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

public final class ImmersivePortalsCloudsMixinPlugin extends RequiredModsMixinPlugin {

    public ImmersivePortalsCloudsMixinPlugin() {
        super("Immersive Portals x Simple Clouds", "simpleclouds", "imm_ptl");
    }
}
