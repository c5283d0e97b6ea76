/*
 * Lets the portal particle effects move ash-style smoke particles onto the translucent particle
 * sheet one particle at a time. When the check declines, vanilla's render type is left as it is.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;

import net.minecraft.client.particle.BaseAshSmokeParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Renders smoke particles on the translucent sheet when
 * {@link TardisPortalParticleFx#softSmoke} asks for soft smoke.
 */
@Mixin(BaseAshSmokeParticle.class)
public class MixinBaseAshSmokeParticle {

    /**
     * Runs at HEAD and is cancellable, so setting a return value skips the vanilla getRenderType
     * body entirely.
     */
    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void gallifreyslegacy$softSmokeSheet(CallbackInfoReturnable<ParticleRenderType> ci) {
        if (TardisPortalParticleFx.softSmoke((Particle) (Object) this)) {
            // The translucent sheet is drawn with blending, so the smoke's alpha fades instead of
            // being cut off.
            ci.setReturnValue(ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT);
        }
    }
}
