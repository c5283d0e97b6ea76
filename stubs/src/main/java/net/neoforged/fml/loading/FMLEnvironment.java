// Stand-in for FML's FMLEnvironment: the side the run plays (a host may set it before loading) and
// whether this is a production (non-development) run.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = true;
}
