// Stand-in for GeckoLib's raw Model: a parsed geo file, kept as its JSON tree for the stand-in baker.
package software.bernie.geckolib.loading.json.raw;

import com.google.gson.JsonObject;

public record Model(JsonObject json) {
}
