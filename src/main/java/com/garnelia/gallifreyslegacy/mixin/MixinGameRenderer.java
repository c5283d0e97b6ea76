/*
 * Adjusts the field of view returned by GameRenderer.getFov while a portal sub-pass is rendering,
 * so liquid seen through the portal gets its own zoom; outside sub-passes the vanilla value
 * stands.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.TardisPortalFogFx;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class MixinGameRenderer {

    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void gallifreyslegacy$portalLiquidFov(
            final Camera camera,
            final float partialTick,
            final boolean useFovSetting,
            final CallbackInfoReturnable<Double> cir
    ) {
        // Outside a portal sub-pass the hook returns at once, so the main view's FOV is never
        // changed here.
        if (!TardisPortalFogFx.inPortalSubPass()) {
            return;
        }
        double fov = cir.getReturnValue();
        double zoomed = TardisPortalFogFx.applyPortalLiquidFovZoom(camera, partialTick, fov);
        // The comparison is exact: the return value is replaced only when the zoom helper produced
        // a different number.
        if (zoomed != fov) {
            cir.setReturnValue(zoomed);
        }
    }
}
