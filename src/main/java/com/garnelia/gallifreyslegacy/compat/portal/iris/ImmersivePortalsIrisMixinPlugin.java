/*
 * Mixin config plugin for the Immersive Portals and Iris patch. The constructor gives the base
 * class the patch name and the mod ids imm_ptl and iris. onLoad adds a log line describing the
 * patch when allPresent finds both ids.
 */
package com.garnelia.gallifreyslegacy.compat.portal.iris;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

public final class ImmersivePortalsIrisMixinPlugin extends RequiredModsMixinPlugin {
    private static final String PATCH_NAME = "Immersive Portals x Iris";

    public ImmersivePortalsIrisMixinPlugin() {
        super(PATCH_NAME, "imm_ptl", "iris");
    }

    @Override
    public void onLoad(String mixinPackage) {
        super.onLoad(mixinPackage);
        if (allPresent("imm_ptl", "iris")) {
            LOGGER.info("[Make it Compatible] patch '{}' active - Immersive Portals' "
                    + "depth/colour copies under a shader pack fall back to a framebuffer blit whenever the two "
                    + "textures' internal formats differ.", PATCH_NAME);
        }
    }
}
