// Stand-in for GeckoLib's BakedModelFactory: bakes a geometry tree (plain: a model without bones).
package software.bernie.geckolib.loading.object;

import java.util.List;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public interface BakedModelFactory {
    BakedModelFactory DEFAULT = tree -> new BakedGeoModel(List.of());

    BakedGeoModel constructGeoModel(GeometryTree geometryTree);

    static BakedModelFactory getForNamespace(String namespace) {
        return DEFAULT;
    }
}
