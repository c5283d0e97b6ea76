// Stand-in for GeckoLib's KeyFramesAdapter: only the Gson instance this mod reads geo files with.
package software.bernie.geckolib.loading.json.typeadapter;

import com.google.gson.Gson;

public final class KeyFramesAdapter {
    public static final Gson GEO_GSON = new Gson();

    private KeyFramesAdapter() {
    }
}
