// Stand-in for FML's FMLLoader: only the side query the mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLLoader {
    public static Dist getDist() { return FMLEnvironment.dist; }
}
