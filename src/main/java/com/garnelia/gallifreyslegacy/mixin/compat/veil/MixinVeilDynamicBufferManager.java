/*
 * Cancels two Veil dynamic buffer operations whenever the Immersive Portals Veil compat says Veil
 * should stand down. setActiveBuffers then returns false without running its body, and
 * setupRenderState is skipped entirely.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.veil;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsVeilCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "foundry.veil.impl.client.render.dynamicbuffer.DynamicBufferManager", remap = false)
public abstract class MixinVeilDynamicBufferManager {
    /**
     * Because of require = 0, loading continues if either method is missing from the target class,
     * and that hook simply does not apply.
     */
    @Inject(method = "setActiveBuffers", at = @At("HEAD"), cancellable = true, require = 0)
    private void gallifreys$skipVeilBufferSwap(ResourceLocation id, int buffers, CallbackInfoReturnable<Boolean> cir) {
        if (ImmersivePortalsVeilCompat.shouldStandDown()) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Like the hook above, this is checked again on every call, so Veil's behaviour comes back as
     * soon as shouldStandDown returns false.
     */
    @Inject(method = "setupRenderState", at = @At("HEAD"), cancellable = true, require = 0)
    private void gallifreys$skipVeilBufferSetup(ResourceLocation id, RenderTarget target, boolean clear, CallbackInfo ci) {
        if (ImmersivePortalsVeilCompat.shouldStandDown()) {
            ci.cancel();
        }
    }
}
