// Stand-in for Veil's LightRenderer: only the private `renderers` map this mod reads by name.
package foundry.veil.api.client.render.light.renderer;

import foundry.veil.api.client.registry.LightTypeRegistry;

import java.util.HashMap;
import java.util.Map;

public class LightRenderer {
    private final Map<LightTypeRegistry.LightType<?>, LightTypeRenderer<?>> renderers = new HashMap<>();
}
