package com.garnelia.gallifreyslegacy.compat.portal.twilightforest.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.twilightforest.PortalFog;

import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import twilightforest.client.event.FogHandler;

/**
 * TF's own fog handler is replaced entirely: {@link PortalFog#apply} computes the fog for the
 * dimension the current pass renders, and TF's original body is cancelled.
 *
 * <p>On level unload the patched fog state for that level is dropped as well.
 */
@Mixin(value = FogHandler.class, remap = false)
public abstract class FogHandlerPortalMixin {

    /**
     * Cancelling at HEAD means none of TF's renderFog body runs. PortalFog.apply becomes the only
     * fog logic on every pass, including the player's own.
     */
    @Inject(method = "renderFog", at = @At("HEAD"), cancellable = true)
    private static void mic$fogForThisPass(ViewportEvent.RenderFog event, CallbackInfo ci) {
        PortalFog.apply(event);
        ci.cancel();
    }

    /**
     * This is not cancelled. TF's own unloadFog still runs after the patched state is dropped.
     */
    @Inject(method = "unloadFog", at = @At("HEAD"))
    private static void mic$dropPatchedFogState(LevelEvent.Unload event, CallbackInfo ci) {
        PortalFog.onLevelUnload(event.getLevel());
    }
}
