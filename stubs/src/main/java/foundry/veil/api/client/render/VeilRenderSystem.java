// Stand-in for Veil's VeilRenderSystem: only the members this mod calls or reads by name (the private `renderer` field); no renderer until one is set.
package foundry.veil.api.client.render;

public final class VeilRenderSystem {
    private static VeilRenderer renderer;

    private VeilRenderSystem() {}

    public static VeilRenderer renderer() {
        return renderer;
    }
}
