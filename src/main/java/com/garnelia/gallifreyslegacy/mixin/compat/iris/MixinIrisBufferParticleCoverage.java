/*
 * Hooks the end of Iris's indexed blend function setter, which sets blending for one draw buffer,
 * and passes the buffer index and all four blend factors unchanged to the portal particle effect
 * helper once Iris has applied them.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.iris;

import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.irisshaders.iris.gl.IrisRenderSystem", remap = false)
public class MixinIrisBufferParticleCoverage {
    /**
     * Because require = 0 is set, the game still loads when this method is absent, and the hook
     * then never runs.
     */
    @Inject(
            method = "blendFuncSeparatei(IIIII)V",
            at = @At("TAIL"),
            require = 0
    )
    private static void gallifreyslegacy$keepPortalParticleCoverage(
            int buf, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha, CallbackInfo ci) {
        TardisPortalParticleFx.keepPortalParticleCoverageIndexed(buf, srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
}
