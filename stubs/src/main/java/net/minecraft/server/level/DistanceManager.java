// Stand-in for Minecraft's DistanceManager: chunk ticket bookkeeping (no chunk loading here).
package net.minecraft.server.level;

public abstract class DistanceManager {
    public boolean runAllUpdates(ChunkMap chunkMap) { return false; }
}
