/*
 * After each ShaderInstance.apply call completes, passes the program's id and name to
 * ImmersivePortalsClipCompat so it can push its live clip values to that program.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pushes the live clip values after vanilla's {@link ShaderInstance#apply()}.
 */
@Mixin(ShaderInstance.class)
public class MixinShaderInstanceClipApply {
    @Inject(method = "apply", at = @At("TAIL"))
    private void gallifreyslegacy$pushLiveClip(CallbackInfo ci) {
        ShaderInstance self = (ShaderInstance) (Object) this;
        // TAIL placement writes these values after vanilla's uniform uploads within apply.
        ImmersivePortalsClipCompat.pushLiveClipAfterVanillaApply(self.getId(), self.getName());
    }
}
