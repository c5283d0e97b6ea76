package com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds.PortalEnvelopment;
import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalCloudState;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.bettersimpleclouds.immersion.CloudEnvelopment;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps BSC's {@code CloudEnvelopment.envelopment(float)} so that, during a secondary (portal)
 * world pass without Vivecraft, the value comes from {@link PortalEnvelopment} instead of the
 * player's own envelopment.
 */
@Mixin(value = CloudEnvelopment.class, remap = false)
public abstract class CloudEnvelopmentPortalMixin {

    /**
     * Wraps the whole method, so every caller of envelopment gets the substituted value, not just
     * one call site.
     */
    @WrapMethod(method = "envelopment")
    private float mic$portalEnvelopment(float partialTick, Operation<Float> original) {
        // The original value is always computed; the portal path derives its result from it.
        float playerValue = original.call(partialTick);
        // Both checks must hold. With Vivecraft loaded, the player's own value is returned even
        // during a secondary pass.
        if (!PortalCloudState.isVivecraftLoaded() && PortalCloudState.isSecondaryWorldPass()) {
            return PortalEnvelopment.envelopment(partialTick, playerValue);
        }
        return playerValue;
    }
}
