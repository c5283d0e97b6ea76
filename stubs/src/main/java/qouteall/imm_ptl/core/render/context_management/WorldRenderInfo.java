// Stand-in for Immersive Portals' WorldRenderInfo: the secondary world-render state (none here).
package qouteall.imm_ptl.core.render.context_management;

import net.minecraft.world.phys.Vec3;

public class WorldRenderInfo {
    public static boolean isRendering() {
        return false;
    }

    public static Vec3 getCameraPos() {
        return null;
    }
}
