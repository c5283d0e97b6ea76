// Stand-in for Immersive Portals' DimensionIntId (q_misc_util).
package qouteall.q_misc_util.dimension;

import net.minecraft.server.MinecraftServer;

public class DimensionIntId {
    /** Client dimension-id sync; there is no network here. */
    public static void onServerDimensionChanged(MinecraftServer server) {
    }
}
