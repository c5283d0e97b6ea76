// Stand-in for Minecraft's ChunkProgressListenerFactory: makes a progress listener for a spawn radius.
package net.minecraft.server.level.progress;

public interface ChunkProgressListenerFactory {
    ChunkProgressListener create(int radius);
}
