/*
 * After Immersive Portals prepares its secondary frame buffer, enables stencil on it when the main
 * render target has stencil and it does not. Both targets then report the same stencil setting
 * before anything copies between them. require = 0 lets loading continue if prepare is not found.
 */
package com.garnelia.gallifreyslegacy.compat.portal.iris.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "qouteall.imm_ptl.core.render.SecondaryFrameBuffer", remap = false)
public abstract class SecondaryFrameBufferStencilMixin {

    @Shadow
    public TextureTarget fb;

    @Inject(method = "prepare", at = @At("RETURN"), require = 0)
    private void micip$matchMainDepthFormat(CallbackInfo ci) {
        // Nothing is done if the secondary target has not been created.
        if (fb == null) {
            return;
        }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (main != null && main.isStencilEnabled() && !fb.isStencilEnabled()) {
            fb.enableStencil();
        }
    }
}
