/*
 * Hooks two LevelRenderer entry points into ImmersivePortalsClipCompat. The start of allChanged
 * reports a shader program reload, and the start of each renderLevel call scrubs clip state
 * whenever a GUI screen is open.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies the clip compat of shader reloads and scrubs clip state while a screen is open.
 */
@Mixin(LevelRenderer.class)
public class MixinLevelRendererShaderReload {
    @Inject(method = "allChanged", at = @At("HEAD"))
    private void gallifreyslegacy$clearClipProgramCache(CallbackInfo ci) {
        // Runs at HEAD, so the compat is notified before any of vanilla's allChanged body runs.
        ImmersivePortalsClipCompat.onShaderProgramsReloaded();
    }

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void gallifreyslegacy$scrubClipForGuiBlur(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
                                                      GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f frustumMatrix,
                                                      Matrix4f projectionMatrix, CallbackInfo ci) {
        // Checked every frame at the head of renderLevel, so the scrub happens before this frame
        // draws the world; with no screen open, clip state is left as is.
        if (Minecraft.getInstance().screen != null) {
            ImmersivePortalsClipCompat.scrubClipForOpenScreen();
        }
    }
}
