/*
 * Cancels Flywheel's level renderer reload handler at its head whenever the compat predicate says
 * so, so the backend is not reset for that level.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.flywheel;

import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;

import dev.engine_room.flywheel.impl.BackendManagerImpl;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips Flywheel's backend reset for level reloads the Immersive Portals compat says to skip. */
@Mixin(BackendManagerImpl.class)
public abstract class MixinFlywheelBackendManager {

    /**
     * The injector is static because the target handler is static; cancellable lets the whole body
     * be skipped.
     */
    @Inject(method = "onReloadLevelRenderer", at = @At("HEAD"), cancellable = true)
    private static void gallifreys$skipFlywheelBackendResetOnIpSecondaryWorld(ClientLevel level, CallbackInfo ci) {
        if (ImmersivePortalsFlywheelCompat.shouldSkipFlywheelLevelReload(level)) {
            // This uses the same predicate as the FlwImplXplatImpl mixin, so the reload event
            // dispatch and this handler are skipped under one rule.
            ci.cancel();
        }
    }
}
