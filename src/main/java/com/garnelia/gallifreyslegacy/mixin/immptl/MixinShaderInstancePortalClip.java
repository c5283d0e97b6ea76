/*
 * After ShaderInstance.setDefaultUniforms fills a shader's standard uniforms,
 * ImmersivePortalsClipCompat applies the portal-clip uniforms for the current shader.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-applies the portal-clip shader uniforms after the default uniforms of every shader are set.
 */
@Mixin(ShaderInstance.class)
public abstract class MixinShaderInstancePortalClip {

    /**
     * TAIL places the call after the default setup, so these values are written last in that call
     * and are not overwritten by it.
     */
    @Inject(method = "setDefaultUniforms", at = @At("TAIL"))
    private void gallifreys$applyPortalClipUniforms(
            VertexFormat.Mode mode,
            Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix,
            Window window,
            CallbackInfo ci
    ) {
        ImmersivePortalsClipCompat.applyPortalClipForCurrentShader();
    }
}
