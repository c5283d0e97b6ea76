// Stand-in for GeckoLib's GeometryTree: the raw model a bake starts from.
package software.bernie.geckolib.loading.object;

import software.bernie.geckolib.loading.json.raw.Model;

public record GeometryTree(Model model) {
    public static GeometryTree fromModel(Model model) {
        return new GeometryTree(model);
    }
}
