/*
 * Hands every particle to TardisPortalParticleFx.ferryDoorSmoke at the end of Particle.tick.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards completed particle ticks to {@link TardisPortalParticleFx#ferryDoorSmoke}.
 */
@Mixin(Particle.class)
public class MixinParticleFerry {

    @Inject(method = "tick", at = @At("TAIL"))
    private void gallifreyslegacy$ferryDoorSmoke(CallbackInfo ci) {
        // Because this injects at TAIL, the particle's movement and age for this tick are already
        // applied. Subclasses that override tick without calling super skip this hook.
        TardisPortalParticleFx.ferryDoorSmoke((Particle) (Object) this);
    }
}
