// Stand-in for Minecraft's ClientChunkCache: only the members this mod calls. Hands out the chunks its in-memory
// client level holds.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunk(x, z);
    }
}
