// Stand-in for GeckoLib's GeoItem: only the members this mod uses.
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public interface GeoItem extends GeoAnimatable {
    /** Hands the item's renderer provider to the client; nothing asks for it here. */
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
    }

    @Override
    default double getTick(Object object) {
        return software.bernie.geckolib.util.RenderUtil.getCurrentTick();
    }
}
