// Stand-in for Veil's LightTypeRegistry: only the light-type members this mod calls.
package foundry.veil.api.client.registry;

import foundry.veil.api.client.render.light.data.LightData;
import foundry.veil.api.client.render.light.renderer.LightTypeRenderer;

public final class LightTypeRegistry {
    private LightTypeRegistry() {}

    /** A light type and the factory of its renderer. */
    public record LightType<T extends LightData>(RendererFactory<T> rendererFactory) {
    }

    public interface RendererFactory<T extends LightData> {
        LightTypeRenderer<T> createRenderer();
    }
}
