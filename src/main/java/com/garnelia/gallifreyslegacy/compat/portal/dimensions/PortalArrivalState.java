package com.garnelia.gallifreyslegacy.compat.portal.dimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;

/** Clears leftover portal-processing state on an entity after it arrives in another dimension. */
public final class PortalArrivalState {

    private PortalArrivalState() {}

    public static void onArrival(Entity entity) {
        if (entity == null || entity.isRemoved()) {
            return;
        }
        // Cleared before the cooldown check, so it is dropped even for an entity already on
        // cooldown.
        entity.portalProcess = null;
        // An existing cooldown is left running rather than restarted.
        if (entity.isOnPortalCooldown()) {
            return;
        }
        // Only inspect the arrival block when its chunk is loaded.
        BlockPos arrival = entity.blockPosition();
        if (!entity.level().isLoaded(arrival)) {
            return;
        }
        BlockState state = entity.level().getBlockState(arrival);
        // Arrived inside a portal block: start the portal cooldown.
        if (state.getBlock() instanceof Portal) {
            // Keeps the portal block the entity landed in from starting another crossing right
            // away.
            entity.setPortalCooldown();
        }
    }
}
