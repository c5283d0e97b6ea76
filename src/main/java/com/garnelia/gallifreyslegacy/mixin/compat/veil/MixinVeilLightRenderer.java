/*
 * Takes over Veil's LightRenderer.addLight entirely. The HEAD hook always sets a return value, so
 * Veil's body never runs, and the handle comes from VeilLightCompat.safeAddLight, which receives
 * this renderer and the light.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.veil;

import com.garnelia.gallifreyslegacy.compat.portalclip.VeilLightCompat;

import foundry.veil.api.client.render.light.data.LightData;
import foundry.veil.api.client.render.light.renderer.LightRenderHandle;
import foundry.veil.api.client.render.light.renderer.LightRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LightRenderer.class, remap = false)
public abstract class MixinVeilLightRenderer {
    @Inject(method = "addLight(Lfoundry/veil/api/client/render/light/data/LightData;)Lfoundry/veil/api/client/render/light/renderer/LightRenderHandle;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private <T extends LightData> void gallifreys$safeAddLight(T light,
                                                                CallbackInfoReturnable<LightRenderHandle<T>> cir) {
        // The mixin class is not a LightRenderer at compile time, so this is cast through Object
        // first. At runtime this is the target renderer.
        cir.setReturnValue(VeilLightCompat.safeAddLight((LightRenderer) (Object) this, light));
    }
}
