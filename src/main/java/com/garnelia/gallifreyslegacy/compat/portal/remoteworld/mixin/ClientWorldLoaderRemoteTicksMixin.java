/*
 * Thins out the block animation ticks that Immersive Portals runs for remote worlds by letting
 * only some of the wrapped ClientLevel.animateTick calls through, at a rate read from
 * MicImmPtlConfig on every call.
 */
package com.garnelia.gallifreyslegacy.compat.portal.remoteworld.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "qouteall.imm_ptl.core.ClientWorldLoader", remap = false)
public abstract class ClientWorldLoaderRemoteTicksMixin {

    /**
     * Shared by every remote world and every position, so the interval counts calls overall, not
     * per world.
     */
    private static int micip$remoteTickCounter = 0;

    /**
     * require = 0 lets the mixin apply even when the call is not found, and remote ticks are then
     * left unthrottled.
     */
    @WrapOperation(
            method = "tickRemoteWorldRandomTicksClient",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/ClientLevel;animateTick(III)V"),
            require = 0
    )
    private static void micip$limitRemoteBlockAnimations(final ClientLevel remoteWorld,
                                                         final int x, final int y, final int z,
                                                         final Operation<Void> original) {
        final int interval = MicImmPtlConfig.remoteWorldAmbientTickInterval();
        if (interval == 1) {
            original.call(remoteWorld, x, y, z);
            return;
        }
        // With an interval of 4, the counter values 0, 4 and 8 pass, so one call in four runs; an
        // interval of 0 or less skips every call. After the int wraps the counter goes negative,
        // and the spacing can jump once.
        if (interval > 1 && (micip$remoteTickCounter++ % interval) == 0) {
            original.call(remoteWorld, x, y, z);
        }
    }
}
