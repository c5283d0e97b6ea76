/*
 * Uploads the portal clip uniform through ImmersivePortalsVeilCompat each time one of Veil's
 * shader programs is bound.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.veil;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsVeilCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "foundry.veil.impl.client.render.shader.program.ShaderProgramImpl")
public abstract class MixinVeilShaderProgramImpl {

    /**
     * Uploads the portal clip uniform after a Veil shader program has been bound.
     */
    @Inject(method = "bind", at = @At("RETURN"), remap = false)
    private void gallifreys$uploadPortalClipUniform(CallbackInfo ci) {
        // At runtime the mixin instance is the Veil program that was just bound, so the compat
        // code receives that exact program.
        ImmersivePortalsVeilCompat.onVeilProgramBind(this);
    }
}
