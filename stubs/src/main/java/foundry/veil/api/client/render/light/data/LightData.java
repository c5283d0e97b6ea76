// Stand-in for Veil's LightData: only the members this mod calls.
package foundry.veil.api.client.render.light.data;

import foundry.veil.api.client.registry.LightTypeRegistry;

public interface LightData {
    LightTypeRegistry.LightType<?> getType();
}
