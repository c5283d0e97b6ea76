// Stand-in for Sodium's ChunkTracker: only the members this mod calls; tracks no chunks.
package net.caffeinemc.mods.sodium.client.render.chunk.map;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongSets;

public class ChunkTracker {
    public void forEachEvent(ChunkEventHandler loaded, ChunkEventHandler unloaded) {
    }

    public LongCollection getReadyChunks() {
        return LongSets.EMPTY_SET;
    }

    @FunctionalInterface
    public interface ChunkEventHandler {
        void apply(int x, int z);
    }
}
