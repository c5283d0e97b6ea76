// Stand-in for Minecraft's ChunkStatus: the generation steps this mod names.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus FEATURES = new ChunkStatus();
}
