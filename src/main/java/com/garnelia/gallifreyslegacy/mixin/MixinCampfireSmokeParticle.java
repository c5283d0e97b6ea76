/*
 * Gives campfire smoke a per-tick hook so the portal particle effects can carry it across the door
 * after vanilla has moved it.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;

import net.minecraft.client.particle.CampfireSmokeParticle;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After each campfire smoke tick, lets {@link TardisPortalParticleFx} ferry the smoke through the door. */
@Mixin(CampfireSmokeParticle.class)
public class MixinCampfireSmokeParticle {

    /**
     * At TAIL, vanilla tick has already updated the particle for this tick, so ferryDoorSmoke
     * works on the freshly moved state.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void gallifreyslegacy$ferryCampfireSmoke(CallbackInfo ci) {
        TardisPortalParticleFx.ferryDoorSmoke((Particle) (Object) this);
    }
}
