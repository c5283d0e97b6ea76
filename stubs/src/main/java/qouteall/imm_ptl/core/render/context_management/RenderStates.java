// Stand-in for Immersive Portals' RenderStates: per-frame render counters (no frames here).
package qouteall.imm_ptl.core.render.context_management;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class RenderStates {
    public static int frameIndex;
    public static boolean isLaggy;
    public static ResourceKey<Level> originalPlayerDimension;

    public static float getPartialTick() {
        return 0;
    }

    public static int getRenderedPortalNum() {
        return 0;
    }
}
