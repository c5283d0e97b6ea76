/*
 * Blocks Veil's setShader until the Immersive Portals Veil compat reports the renderer ready.
 * Until then, setShader returns null without running. The @Pseudo marker lets the mixin apply even
 * if the target class is not available when the mod is built.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.veil;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsVeilCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "foundry.veil.api.client.render.VeilRenderSystem", remap = false)
public abstract class MixinVeilRenderSystemGuard {
    @Inject(
            method = "setShader",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void gallifreyslegacy$skipSetShaderUntilRendererReady(CallbackInfoReturnable<?> cir) {
        // Readiness is checked on every call, so setShader resumes normally once isRendererReady
        // returns true.
        if (!ImmersivePortalsVeilCompat.isRendererReady()) {
            cir.setReturnValue(null);
        }
    }
}
