package com.garnelia.gallifreyslegacy.api;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A named, dimension-qualified TARDIS location saved at the console.
 */
public record WaypointView(String name, ResourceKey<Level> dimension, BlockPos pos,
                           int facing, boolean diagonal, int perpStep, int depthStep) {

    /** This waypoint as a WorldLocation. */
    public WorldLocation asLocation() { return new WorldLocation(dimension, pos, facing, diagonal, perpStep, depthStep); }
}
