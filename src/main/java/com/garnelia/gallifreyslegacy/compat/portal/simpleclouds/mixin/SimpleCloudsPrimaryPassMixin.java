/*
 * Makes SimpleClouds' primary-pass check return false during secondary world passes, so
 * SimpleClouds treats portal views as secondary.
 */
package com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalCloudState;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.nonamecrackers2.simpleclouds.client.compat.SimpleCloudsCompatHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reports portal (secondary world) passes as not being the primary pass.
 */
@Mixin(value = SimpleCloudsCompatHelper.class, remap = false)
public abstract class SimpleCloudsPrimaryPassMixin {
    @ModifyReturnValue(method = "isPrimaryPass", at = @At("RETURN"))
    private static boolean bsc$portalPassesAreSecondary(boolean original) {
        // Only a true result can change: true during a portal pass becomes false, and false stays
        // false in every pass.
        return original && !PortalCloudState.isSecondaryWorldPass();
    }
}
