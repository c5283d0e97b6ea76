// Stand-in for Veil's LightTypeRenderer: only the members this mod calls.
package foundry.veil.api.client.render.light.renderer;

import foundry.veil.api.client.render.light.data.LightData;

public interface LightTypeRenderer<T extends LightData> {
    LightRenderHandle<T> addLight(T light);
}
