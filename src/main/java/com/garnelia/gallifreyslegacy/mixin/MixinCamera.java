/*
 * Replaces the fluid type the camera reports, which vanilla uses to choose fog and submerged
 * effects, with a portal-derived one when the portal fog logic supplies it.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.TardisPortalFogFx;

import net.minecraft.client.Camera;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Overrides the camera's fluid with the portal fluid when {@link TardisPortalFogFx} reports one. */
@Mixin(value = Camera.class, priority = 1100)
public abstract class MixinCamera {

    /**
     * At RETURN the vanilla fluid has already been computed; priority 1100 is above the default of
     * 1000.
     */
    @Inject(method = "getFluidInCamera", at = @At("RETURN"), cancellable = true)
    private void gallifreyslegacy$portalWaterFluid(CallbackInfoReturnable<FogType> cir) {
        FogType fluid = TardisPortalFogFx.portalFluidAtCamera((Camera) (Object) this);
        // A null answer means no portal fluid applies, so vanilla's value stands.
        if (fluid != null) {
            cir.setReturnValue(fluid);
        }
    }
}
