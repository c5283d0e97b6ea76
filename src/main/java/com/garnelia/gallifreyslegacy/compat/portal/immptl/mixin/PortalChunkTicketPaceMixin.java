/*
 * Replaces each int literal 4 inside ImmPtlChunkTickets.flushThrottling with TICKETS_PER_TICK, so
 * whatever that literal limits grows twelvefold, from 4 to 48.
 */
package com.garnelia.gallifreyslegacy.compat.portal.immptl.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTickets;

@Mixin(value = ImmPtlChunkTickets.class, remap = false)
public abstract class PortalChunkTicketPaceMixin {

    private static final int TICKETS_PER_TICK = 48;

    @ModifyConstant(method = "flushThrottling", constant = @Constant(intValue = 4), remap = false)
    private int gallifreys$loadViewedChunksFaster(int original) {
        return TICKETS_PER_TICK;
    }
}
