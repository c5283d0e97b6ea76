// Stand-in for Minecraft's LightChunkGetter: what the light engine reads blocks from.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
    BlockGetter getLevel();
}
