/*
 * Clears portal clipping state at the start of each frame render while a GUI screen is open, so
 * screen drawing begins without clip state left from portal rendering.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Scrubs portal clip state at the start of {@code GameRenderer.render} while a screen is open. */
@Mixin(GameRenderer.class)
public class MixinGameRendererClipScrub {

    @Inject(method = "render", at = @At("HEAD"))
    private void gallifreyslegacy$scrubClipForGui(final DeltaTracker deltaTracker, final boolean renderLevel, final CallbackInfo ci) {
        // With no screen open, nothing is scrubbed and portal clipping carries on as set.
        if (Minecraft.getInstance().screen != null) {
            ImmersivePortalsClipCompat.scrubClipForOpenScreen();
        }
    }
}
