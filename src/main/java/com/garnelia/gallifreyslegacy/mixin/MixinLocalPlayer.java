package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.TardisPortalFogFx;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link TardisPortalFogFx} drive the player's water vision around TARDIS portals.
 */
@Mixin(LocalPlayer.class)
public abstract class MixinLocalPlayer {
    /**
     * This is vanilla's water-vision counter, and the setter lambdas below write straight into it.
     */
    @Shadow private int waterVisionTime;

    /** Seeds water vision before the tick runs. */
    @Inject(method = "tick", at = @At("HEAD"))
    private void gallifreyslegacy$portalWaterVisionHandoff(CallbackInfo ci) {
        // The lambda lets TardisPortalFogFx write this private field without needing access to the
        // player's internals.
        TardisPortalFogFx.seedWaterVisionOnEntry((LocalPlayer) (Object) this,
                v -> waterVisionTime = v);
    }

    /** Seeds water vision again after the tick's movement. */
    @Inject(method = "tick", at = @At("TAIL"))
    private void gallifreyslegacy$portalWaterVisionAfterMove(CallbackInfo ci) {
        // This hook runs at both HEAD and TAIL, so a position change made during this tick is
        // seeded before getWaterVision is next read.
        TardisPortalFogFx.seedWaterVisionOnEntry((LocalPlayer) (Object) this,
                v -> waterVisionTime = v);
    }

    /**
     * Overrides the water vision value: forced dry, adapted portal value, or the
     * instant physical value when it is non-negative; otherwise vanilla's.
     */
    @Inject(method = "getWaterVision", at = @At("HEAD"), cancellable = true)
    private void gallifreyslegacy$portalWaterVision(CallbackInfoReturnable<Float> cir) {
        if (TardisPortalFogFx.shouldForceDryInteriorWaterVision()) {
            // The counter is zeroed as well, so vanilla's ramp restarts from dry once forcing
            // stops.
            waterVisionTime = 0;
            cir.setReturnValue(0.0f);
            return;
        }

        LocalPlayer self = (LocalPlayer) (Object) this;
        if (TardisPortalFogFx.useAdaptedPortalWaterVision()) {
            cir.setReturnValue(TardisPortalFogFx.adaptedPortalWaterVision());
            return;
        }
        float actual = TardisPortalFogFx.instantPhysicalWaterVision(self,
                v -> waterVisionTime = v);
        // A negative result means the value is left to vanilla's own calculation.
        if (actual >= 0.0f) cir.setReturnValue(actual);
    }
}
