// Stand-in for Sodium's ChunkTrackerHolder: only the members this mod calls; an empty tracker per call.
package net.caffeinemc.mods.sodium.client.render.chunk.map;

import net.minecraft.client.multiplayer.ClientLevel;

public interface ChunkTrackerHolder {
    static ChunkTracker get(ClientLevel level) {
        return new ChunkTracker();
    }
}
