/*
 * Overrides Immersive Portals' client-side target distance when the cross-portal helper prefers
 * the portal over a hit in the local world.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.portal.TardisImmPtlClientCrossPortalHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.block_manipulation.BlockManipulationClient;

/**
 * Gives IP portals a long reach when the helper prefers the portal over the local hit.
 */
@Mixin(value = BlockManipulationClient.class, remap = false)
public class MixinBlockManipulationClientTardisCrossPortal {

    @Inject(method = "getCurrentTargetDistance", at = @At("RETURN"), cancellable = true)
    private static void gallifreys$deferTardisShellForPortalPick(CallbackInfoReturnable<Double> cir) {
        // The hook runs at RETURN, so IP's distance is computed first. It is replaced only when
        // the helper asks and otherwise passes through unchanged.
        if (TardisImmPtlClientCrossPortalHelper.shouldPreferPortalOverLocalHit()) {
            cir.setReturnValue(23333.0);
        }
    }
}
