// Stand-in for Minecraft's ChunkProgressListener: world-load progress reporting (does nothing here).
package net.minecraft.server.level.progress;

public interface ChunkProgressListener {
    default void start() {}
    default void stop() {}
}
