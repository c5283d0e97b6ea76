/*
 * Wraps four SimpleCloudsRenderer render methods so that each original call runs as a callback
 * inside PortalCloudState, which decides how the stage runs for the current pass. Cloud stages go
 * through runCloudStage and weather goes through runWeatherStage. renderAfterLevel also pops the
 * per-pass state that the bookkeeping mixin pushes at the head of renderBeforeLevel during a
 * secondary world pass.
 */
package com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalCloudState;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Runs SimpleClouds' cloud and weather render stages through PortalCloudState. The
 * per-pass state saved for a portal pass is restored after renderAfterLevel.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class SimpleCloudsPortalStagesMixin {
    /**
     * The arguments are passed through unchanged; runCloudStage controls only when and how the
     * original runs.
     */
    @WrapMethod(method = "renderAfterSky")
    private void bsc$portalAwareAfterSky(Matrix4f projMat, Matrix4f camMat, float partialTick, double camX, double camY, double camZ, Operation<Void> original) {
        PortalCloudState.runCloudStage(() -> original.call(projMat, camMat, partialTick, camX, camY, camZ));
    }

    @WrapMethod(method = "renderBeforeWeather")
    private void bsc$portalAwareBeforeWeather(Matrix4f projMat, Matrix4f camMat, float partialTick, double camX, double camY, double camZ, Operation<Void> original) {
        PortalCloudState.runCloudStage(() -> original.call(projMat, camMat, partialTick, camX, camY, camZ));
    }

    /**
     * Of the wrapped stages, renderAfterLevel is where a portal pass gives back the renderer's
     * saved per-pass state.
     */
    @WrapMethod(method = "renderAfterLevel")
    private void bsc$portalAwareAfterLevel(Matrix4f projMat, Matrix4f camMat, float partialTick, double camX, double camY, double camZ, Operation<Void> original) {
        try {
            PortalCloudState.runCloudStage(() -> original.call(projMat, camMat, partialTick, camX, camY, camZ));
        } finally {
            // The pop sits in finally so that an exception thrown by the stage cannot skip it.
            // isSecondaryWorldPass is checked again after the stage has run.
            if (PortalCloudState.isSecondaryWorldPass()) {
                PortalCloudState.popPerPassState(this);
            }
        }
    }

    /**
     * Weather has its own entry point, runWeatherStage, and its LightTexture argument is passed
     * through as is.
     */
    @WrapMethod(method = "renderWeather")
    private void bsc$portalAwareWeather(LightTexture texture, float partialTick, double camX, double camY, double camZ, Operation<Void> original) {
        PortalCloudState.runWeatherStage(() -> original.call(texture, partialTick, camX, camY, camZ));
    }
}
