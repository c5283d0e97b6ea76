/*
 * Wraps the chunk distance manager's update pass so the portal manager knows when a pass is
 * running, and a single concurrent-modification failure does not abort the pass.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.ConcurrentModificationException;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.DistanceManager;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Brackets {@code DistanceManager.runAllUpdates} with begin/end notifications to
 * {@link TardisPortalManager}, and retries the update once if it throws a
 * {@link ConcurrentModificationException}.
 */
@Mixin(DistanceManager.class)
public abstract class MixinDistanceManager {

    @WrapMethod(method = "runAllUpdates")
    private boolean gallifreyslegacy$guardRunAllUpdates(ChunkMap chunkMap, Operation<Boolean> original) {
        // Begin is sent before the first attempt and end in finally, so the pair stays balanced on
        // success, on retry and on any exception.
        TardisPortalManager.onDistanceManagerUpdateBegin();
        try {
            try {
                return original.call(chunkMap);
            } catch (ConcurrentModificationException first) {
                TardisMod.LOGGER.warn("DistanceManager ConcurrentModificationException (ImmPtl ticket race); retrying once");
                // Only one retry: a second ConcurrentModificationException propagates to the
                // caller, still after the end notification has run.
                return original.call(chunkMap);
            }
        } finally {
            TardisPortalManager.onDistanceManagerUpdateEnd();
        }
    }
}
