package com.garnelia.gallifreyslegacy.compat.portal.sodium;

import com.bawnorton.mixinsquared.MixinSquaredBootstrap;
import com.bawnorton.mixinsquared.canceller.MixinCancellerRegistrar;
import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

/**
 * Mixin plugin for this patch; the superclass is given the patch name and the two mod ids it
 * requires.
 */
public final class ImmersivePortalsSodiumMixinPlugin extends RequiredModsMixinPlugin {

    private static final String PATCH_NAME = "Immersive Portals x Sodium 0.8";

    public ImmersivePortalsSodiumMixinPlugin() {
        super(PATCH_NAME, "imm_ptl", "sodium");
    }

    @Override
    public void onLoad(String mixinPackage) {
        super.onLoad(mixinPackage);
        // Without both mods the canceller is never registered, so Immersive Portals' mixins are
        // left untouched.
        if (!allPresent("imm_ptl", "sodium")) {
            return;
        }

        // Generation gate first: only touch Immersive Portals' Sodium mixins when the installed
        // Sodium is the 0.8 generation, detected by its version string. On older Sodium nothing here
        // runs and Immersive Portals' own Sodium compat applies unchanged.
        if (!ImmersivePortalsSodiumPatch.sodiumIsGeneration08()) {
            LOGGER.info("[Make it Compatible] patch '{}' dormant - the installed Sodium is not the 0.8 generation (see the detected-version line above), "
                    + "Immersive Portals' own Sodium compat applies unchanged.", PATCH_NAME);
            return;
        }

        // 0.8 generation confirmed: initialise Mixin Squared, then register a canceller that drops
        // Immersive Portals' Sodium mixins that no longer fit Sodium 0.8.
        MixinSquaredBootstrap.init();
        // Matches on the mixin class name alone and ignores the targets, so a listed mixin is
        // dropped whatever class it targets.
        MixinCancellerRegistrar.register((targetClassNames, mixinClassName) ->
                ImmersivePortalsSodiumPatch.IP_BROKEN_SODIUM_MIXINS.contains(mixinClassName)
        );
        LOGGER.info("[Make it Compatible] patch '{}' active - cancelled Immersive Portals' Sodium-0.6-era occlusion + viewport mixins; "
                + "re-applying their behaviour against Sodium 0.8.", PATCH_NAME);
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // This plugin's own mixins only apply on the Sodium 0.8 generation.
        return super.shouldApplyMixin(targetClassName, mixinClassName) && ImmersivePortalsSodiumPatch.sodiumIsGeneration08();
    }
}
