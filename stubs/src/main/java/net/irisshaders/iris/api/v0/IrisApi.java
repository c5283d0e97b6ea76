// Stand-in for Iris's IrisApi: only the members this mod calls; no shader pack, no shadow pass.
package net.irisshaders.iris.api.v0;

public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return false;
    }

    public boolean isRenderingShadowPass() {
        return false;
    }
}
