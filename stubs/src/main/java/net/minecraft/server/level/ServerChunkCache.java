// Stand-in for Minecraft's ServerChunkCache: the server level's chunk source; every chunk is present (the level is in memory), but getChunkNow sees only chunks generated through getChunk(x, z, status, true); tickets and light do nothing.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState generatorState = new ChunkGeneratorStructureState();
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) { this.level = level; this.generator = generator; }

    private final java.util.Set<Long> generated = new java.util.HashSet<>();

    /**
     * Gives a chunk only after getChunk with load true has been called for it; Minecraft's
     * ServerChunkCache returns any chunk already loaded to full status.
     */
    @Override public LevelChunk getChunkNow(int x, int z) { return generated.contains(net.minecraft.world.level.ChunkPos.asLong(x, z)) ? level.getChunk(x, z) : null; }
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        if (load) generated.add(net.minecraft.world.level.ChunkPos.asLong(x, z));
        return level.getChunk(x, z);
    }
    /**
     * Always true here, while Minecraft's ServerChunkCache answers true only for loaded chunks.
     */
    public boolean hasChunk(int x, int z) { return true; }
    public void blockChanged(BlockPos pos) {}
    public ChunkGenerator getGenerator() { return generator; }
    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
    public LevelLightEngine getLightEngine() { return lightEngine; }
    public void removeTicketsOnClosing() {}
}
