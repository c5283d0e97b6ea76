// Stand-in for Iris's BlendModeStorage: only the members this mod calls; the blend is never locked.
package net.irisshaders.iris.gl.blending;

public final class BlendModeStorage {
    private BlendModeStorage() {}

    public static boolean isBlendLocked() {
        return false;
    }
}
