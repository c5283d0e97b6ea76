// Stand-in for Sodium's RenderSectionManager: only the members this mod calls, plus the `level` field its accessor reaches; builds and draws nothing.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.SortBehavior;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector3dc;

/**
 * Every method here is empty, and needsUpdate and isSectionBuilt always give false; Sodium's
 * manager tracks, builds and draws chunk sections instead.
 */
public class RenderSectionManager {
    private final ClientLevel level;

    public RenderSectionManager(ClientLevel level, int renderDistance, SortBehavior sortBehavior, CommandList commandList) {
        this.level = level;
    }

    public void beforeSectionUpdates() {}

    public void onChunkAdded(int x, int z) {}

    public void onChunkRemoved(int x, int z) {}

    public void markGraphDirty() {}

    public void prepareFrame(Vector3dc cameraPosition) {}

    public boolean needsUpdate() { return false; }

    public void update(Camera camera, Viewport viewport, boolean spectator) {}

    public void cleanupAndFlip() {}

    public void updateChunks(boolean updateImmediately) {}

    public void uploadChunks() {}

    public void finalizeRenderLists(Viewport viewport) {}

    public void tickVisibleRenders() {}

    public boolean isSectionBuilt(int x, int y, int z) { return false; }

    public void scheduleRebuild(int x, int y, int z, boolean important) {}

    public void destroy() {}
}
