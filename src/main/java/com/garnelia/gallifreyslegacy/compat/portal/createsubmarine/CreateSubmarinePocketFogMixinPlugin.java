/*
 * Configures the inherited required-mods mixin plugin with a display label and the two mod ids
 * create_submarine and imm_ptl.
 */
package com.garnelia.gallifreyslegacy.compat.portal.createsubmarine;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

public final class CreateSubmarinePocketFogMixinPlugin extends RequiredModsMixinPlugin {
    public CreateSubmarinePocketFogMixinPlugin() {
        super("Immersive Portals x Create: Submarine", "create_submarine", "imm_ptl");
    }
}
