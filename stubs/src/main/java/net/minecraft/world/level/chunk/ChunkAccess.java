// Stand-in for Minecraft's ChunkAccess: a 16-wide column of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

/**
 * Unlike Minecraft, setUnsaved is ignored and getSection builds new sections.
 */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos pos) { this.chunkPos = pos; }
    public ChunkPos getPos() { return chunkPos; }
    public void setUnsaved(boolean unsaved) {}
    public LevelChunkSection getSection(int index) { return new LevelChunkSection(this, getMinSection() + index); }
}
