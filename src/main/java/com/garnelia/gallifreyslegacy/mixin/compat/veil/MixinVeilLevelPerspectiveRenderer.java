/*
 * Forces Veil's perspective-rendering query to return false whenever the Immersive Portals clip
 * compat reports that a portal is being rendered. Otherwise Veil's own answer stands.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.veil;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "foundry.veil.api.client.render.VeilLevelPerspectiveRenderer", remap = false)
public abstract class MixinVeilLevelPerspectiveRenderer {
    @Inject(method = "isRenderingPerspective", at = @At("HEAD"), cancellable = true, require = 0)
    private static void gallifreys$hidePerspectiveDuringImmPtl(CallbackInfoReturnable<Boolean> cir) {
        if (ImmersivePortalsClipCompat.isPortalRendering()) {
            // Setting a return value at HEAD cancels the rest of the method, so Veil's own check
            // is skipped.
            cir.setReturnValue(false);
        }
    }
}
