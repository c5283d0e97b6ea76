// Stand-in for GeckoLib's raw Model: a parsed geo file (its contents are not kept here).
package software.bernie.geckolib.loading.json.raw;

public class Model {
}
