/*
 * Package-private record naming a chunk, its dimension, and the game tick when it was forced.
 */
package com.garnelia.gallifreyslegacy.flight;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

record ForcedLandingChunk(
    ResourceKey<Level> dimension,
    ChunkPos pos,
    long forcedAtTick
) {}
