// Stand-in for Immersive Portals' ChunkLoader: a square of chunks kept loaded around a centre.
package qouteall.imm_ptl.core.chunk_loading;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ChunkLoader(ResourceKey<Level> dimension, int x, int z, int radius) {
    public ChunkLoader(DimensionalChunkPos center, int radius) {
        this(center.dimension(), center.x(), center.z(), radius);
    }

    public int getChunkNum() {
        return (radius * 2 + 1) * (radius * 2 + 1);
    }
}
