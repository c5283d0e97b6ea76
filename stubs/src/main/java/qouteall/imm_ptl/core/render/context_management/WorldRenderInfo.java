// Stand-in for Immersive Portals' WorldRenderInfo: the secondary world render its renderer pushes, with that view's camera.
package qouteall.imm_ptl.core.render.context_management;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.phys.Vec3;

public class WorldRenderInfo {
    private static final Deque<WorldRenderInfo> RENDERING = new ArrayDeque<>();
    private final Vec3 cameraPos;

    public WorldRenderInfo(Vec3 cameraPos) {
        this.cameraPos = cameraPos;
    }

    public static void pushRenderInfo(WorldRenderInfo info) {
        RENDERING.push(info);
    }

    public static void popRenderInfo() {
        RENDERING.pop();
    }

    public static boolean isRendering() {
        return !RENDERING.isEmpty();
    }

    public static Vec3 getCameraPos() {
        return RENDERING.isEmpty() ? null : RENDERING.peek().cameraPos;
    }
}
