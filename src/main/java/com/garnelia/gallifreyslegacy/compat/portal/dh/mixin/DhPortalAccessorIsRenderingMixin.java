package com.garnelia.gallifreyslegacy.compat.portal.dh.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.dh.PortalDhState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the DH accessor report that no portal is rendering during portal passes, so DH
 * draws its LODs inside portal views.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.AbstractImmersivePortalsAccessor", remap = false)
public abstract class DhPortalAccessorIsRenderingMixin {
    /**
     * During a portal pass, DH is told no portal is rendering, so it draws as in a normal view.
     * The other accessor hooks then supply the portal's level and camera. Outside portal passes,
     * or when disabled, DH's own answer stands.
     */
    @SuppressWarnings("unused")
    @Inject(method = "isRenderingPortal", at = @At("HEAD"), cancellable = true, require = 0)
    private void micimmptl$lodsInPortalViews(CallbackInfoReturnable<Boolean> cir) {
        if (PortalDhState.lodsInThisPortalPass()) {
            cir.setReturnValue(false);
        }
    }
}
