// Stand-in for Immersive Portals' DimensionalChunkPos: a chunk position in a dimension.
package qouteall.imm_ptl.core.chunk_loading;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record DimensionalChunkPos(ResourceKey<Level> dimension, int x, int z) {
    public DimensionalChunkPos(ResourceKey<Level> dimension, ChunkPos pos) {
        this(dimension, pos.x, pos.z);
    }
}
