/*
 * Brackets each Distant Horizons client level tick so PortalDhState knows, per thread, which level
 * is ticking. The HEAD hook stores the unwrapped level and the RETURN hook clears it, letting
 * tickingLevelCenter centre LOD work on that level's recorded portal camera.
 */
package com.garnelia.gallifreyslegacy.compat.portal.dh.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.dh.PortalDhState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.level.DhClientLevel", remap = false)
public abstract class DhClientLevelTickMixin {
    @SuppressWarnings("unused")
    @Inject(method = "clientTick", at = @At("HEAD"), require = 0)
    private void micimmptl$beginLevelTick(CallbackInfo ci) {
        PortalDhState.beginLevelTick(micimmptl$levelWrapper());
    }

    @SuppressWarnings("unused")
    @Inject(method = "clientTick", at = @At("RETURN"), require = 0)
    private void micimmptl$endLevelTick(CallbackInfo ci) {
        // Clearing here keeps later accessor calls outside a tick from reusing this level.
        PortalDhState.endLevelTick();
    }

    private Object micimmptl$levelWrapper() {
        try {
            // Looked up reflectively on the runtime class; any failure gives null, which leaves DH
            // centred on the player.
            return getClass().getMethod("getClientLevelWrapper").invoke(this);
        } catch (Throwable t) {
            return null;
        }
    }
}
