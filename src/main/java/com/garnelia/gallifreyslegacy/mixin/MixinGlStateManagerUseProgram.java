/*
 * Forwards each GL program id bound through GlStateManager to the portal clip hook right after the
 * bind. Remapping is off, so the target descriptor is matched as written.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.compat.portalclip.ClipProgramBindHook;
import com.mojang.blaze3d.platform.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies {@link ClipProgramBindHook} after every shader program bind. */
@Mixin(value = GlStateManager.class, remap = false)
public class MixinGlStateManagerUseProgram {

    @Inject(method = "_glUseProgram(I)V", at = @At("TAIL"))
    private static void gallifreyslegacy$clipOnBind(final int program, final CallbackInfo ci) {
        ClipProgramBindHook.onBind(program);
    }
}
