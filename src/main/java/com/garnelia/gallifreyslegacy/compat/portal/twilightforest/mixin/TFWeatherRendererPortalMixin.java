package com.garnelia.gallifreyslegacy.compat.portal.twilightforest.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.core.render.PassLevel;
import com.garnelia.gallifreyslegacy.compat.portal.twilightforest.PortalProtectionHaze;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import twilightforest.client.renderer.TFWeatherRenderer;

/**
 * TF's protection boxes and locked-biome check are player-centric.
 * <p>
 * {@link #mic$recordBoxDimension} notes each receipt of protection boxes, and the locked-structure
 * render is skipped on passes where {@link PortalProtectionHaze#skipForThisPass()} says so.
 *
 * <p>On a secondary pass, the two {@code Entity} position reads in {@code isNearLockedBiome} are
 * redirected to the pass camera's {@code x/z} ({@link PassLevel#cameraPos()}).
 */
@Mixin(value = TFWeatherRenderer.class, remap = false)
public abstract class TFWeatherRendererPortalMixin {

    /**
     * This runs before TF stores the boxes. The list itself is not inspected here.
     */
    @Inject(method = "setProtectedBoxes", at = @At("HEAD"))
    private static void mic$recordBoxDimension(List<?> boxes, CallbackInfo ci) {
        PortalProtectionHaze.onProtectedBoxesReceived();
    }

    /**
     * Cancelling skips the whole locked-structure draw for this call. When skipForThisPass is
     * false, TF renders as usual.
     */
    @Inject(method = "renderLockedStructure", at = @At("HEAD"), cancellable = true)
    private static void mic$skipForeignProtectionBoxes(int ticks, float partialTick, LightTexture lightTexture, Vec3 camPos, CallbackInfo ci) {
        if (PortalProtectionHaze.skipForThisPass()) ci.cancel();
    }

    @ModifyExpressionValue(
            method = "isNearLockedBiome",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getX()D")
    )
    private static double mic$scanFromPassCameraX(double playersX) {
        // On the primary pass the player's X is returned unchanged, so a single view behaves
        // exactly as TF does.
        return PassLevel.isSecondaryPass() ? PassLevel.cameraPos().x : playersX;
    }

    @ModifyExpressionValue(
            method = "isNearLockedBiome",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getZ()D")
    )
    private static double mic$scanFromPassCameraZ(double playersZ) {
        // This must stay in step with the X redirect. Moving only one axis would scan from a point
        // that is neither the player's nor the pass camera's.
        return PassLevel.isSecondaryPass() ? PassLevel.cameraPos().z : playersZ;
    }
}
