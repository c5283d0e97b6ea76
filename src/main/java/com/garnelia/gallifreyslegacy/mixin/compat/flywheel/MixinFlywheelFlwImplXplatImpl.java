/*
 * Wraps both ends of Flywheel's reload event dispatch. A head check can cancel the dispatch, and a
 * return hook re-applies cached exterior world states after a reload in a client TARDIS dimension.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.flywheel;

import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import dev.engine_room.flywheel.impl.FlwImplXplatImpl;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Flywheel's level renderer reload event where the Immersive Portals compat says to,
 * and re-applies cached exterior world states after a reload in a TARDIS dimension.
 */
@Mixin(FlwImplXplatImpl.class)
public abstract class MixinFlywheelFlwImplXplatImpl {

    /**
     * When this cancels, the method leaves before its original return instruction, so the return
     * injector below does not run for that call.
     */
    @Inject(method = "dispatchReloadLevelRendererEvent", at = @At("HEAD"), cancellable = true)
    private void gallifreys$skipFlywheelReloadDuringIpWorldCreate(ClientLevel level, CallbackInfo ci) {
        if (ImmersivePortalsFlywheelCompat.shouldSkipFlywheelLevelReload(level)) {
            ci.cancel();
        }
    }

    @Inject(method = "dispatchReloadLevelRendererEvent", at = @At("RETURN"))
    private void gallifreys$reapplyExteriorMirrorAfterInteriorFlywheelReload(ClientLevel level, CallbackInfo ci) {
        // While the compat is inactive, the exterior state cache is not touched.
        if (!ImmersivePortalsFlywheelCompat.isActive()) {
            return;
        }
        // Only reloads whose level is a client TARDIS dimension trigger the re-apply, and it
        // happens after Flywheel has finished dispatching the reload.
        if (ImmersivePortalsIntegration.isClientTardisDimension(level.dimension())) {
            ImmersivePortalsIntegration.reapplyCachedExteriorWorldStates();
        }
    }
}
