/*
 * Hooks the end of the client portal animation update so that flight doorway posing runs after the
 * portals have moved for that update.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.client.RealWorldFlightClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.animation.ClientPortalAnimationManagement;

/**
 * Poses the flight doorways once the client portal animation update has finished.
 */
@Mixin(value = ClientPortalAnimationManagement.class, remap = false)
public class MixinPortalAnimationDoorway {
    /**
     * Static because the target update method is static; a RETURN injection runs at each normal
     * return of update.
     */
    @Inject(method = "update", at = @At("RETURN"), remap = false)
    private static void gallifreyslegacy$poseFlightDoorways(CallbackInfo ci) {
        RealWorldFlightClient.poseAfterAnimation();
    }
}
