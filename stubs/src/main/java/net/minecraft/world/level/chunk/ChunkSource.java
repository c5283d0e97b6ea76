// Stand-in for Minecraft's ChunkSource: hands out the chunks of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource {
    private final LevelLightEngine light = new LevelLightEngine();
    public abstract LevelChunk getChunkNow(int x, int z);
    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }
    public LevelLightEngine getLightEngine() { return light; }
}
