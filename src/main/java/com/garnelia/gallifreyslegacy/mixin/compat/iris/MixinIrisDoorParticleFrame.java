/*
 * Brackets each Iris frame with two portal particle calls. The helper gets its frame-begin call
 * when level rendering starts and its door-particle composite once final game rendering returns,
 * always in that order.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.iris;

import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public class MixinIrisDoorParticleFrame {
    @Inject(method = "beginLevelRendering", at = @At("HEAD"), remap = false, require = 0)
    private void gallifreys$doorParticleFrame(CallbackInfo ci) {
        TardisPortalParticleFx.beginShaderParticleFrame();
    }

    /**
     * Unlike a TAIL injection, a RETURN injection runs at every return point of
     * finalizeGameRendering, so the composite happens however that method exits.
     */
    @Inject(method = "finalizeGameRendering", at = @At("RETURN"), remap = false, require = 0)
    private void gallifreys$doorParticlesOverPortals(CallbackInfo ci) {
        TardisPortalParticleFx.compositeDoorParticles();
    }
}
