// Stand-in for Veil's LightRenderHandle: only the members this mod calls (an interface, as the mod proxies it).
package foundry.veil.api.client.render.light.renderer;

import foundry.veil.api.client.render.light.data.LightData;

import org.lwjgl.system.NativeResource;

public interface LightRenderHandle<T extends LightData> extends NativeResource {
    T getLightData();

    void markDirty();

    boolean isValid();
}
