// Stand-in for Flywheel's RenderContext: only the members this mod calls.
package dev.engine_room.flywheel.api.backend;

import net.minecraft.client.multiplayer.ClientLevel;

public interface RenderContext {
    ClientLevel level();
}
