// Stand-in for Immersive Portals' IrisInterface: the Iris hooks (none installed here).
package qouteall.imm_ptl.core.compat.iris_compatibility;

import net.minecraft.client.renderer.LevelRenderer;

public class IrisInterface {
    public static Invoker invoker = new Invoker();

    public static class Invoker {
        public boolean isShaders() {
            return false;
        }

        public Object getPipeline(LevelRenderer levelRenderer) {
            return null;
        }
    }
}
