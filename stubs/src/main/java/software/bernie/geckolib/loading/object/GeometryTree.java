// Stand-in for GeckoLib's GeometryTree: the bone tree of a raw model (plain: none).
package software.bernie.geckolib.loading.object;

import software.bernie.geckolib.loading.json.raw.Model;

public record GeometryTree(Model model) {
    public static GeometryTree fromModel(Model model) {
        return new GeometryTree(model);
    }
}
