// Stand-in for GeckoLib's KeyFramesAdapter: only the Gson instance this mod reads geo files with.
package software.bernie.geckolib.loading.json.typeadapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import software.bernie.geckolib.loading.json.raw.Model;

public final class KeyFramesAdapter {
    public static final Gson GEO_GSON = new GsonBuilder()
            .registerTypeAdapter(Model.class, (JsonDeserializer<Model>) (json, type, ctx) -> new Model(json.getAsJsonObject()))
            .create();

    private KeyFramesAdapter() {
    }
}
