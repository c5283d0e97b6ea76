// Stand-in for GeckoLib's GeckoLibCache: the baked geo models and animation files of the client resources
// (geo/**.geo.json and animations/**.animation.json), loaded on first use as the game loads them at its first resource load.
package software.bernie.geckolib.cache;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.animation.keyframe.KeyframeStack;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.loading.json.raw.Model;
import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.loading.object.BakedModelFactory;
import software.bernie.geckolib.loading.object.GeometryTree;

public final class GeckoLibCache {
    private static Map<ResourceLocation, BakedAnimations> animations;
    private static Map<ResourceLocation, BakedGeoModel> models;

    private GeckoLibCache() {
    }

    public static synchronized Map<ResourceLocation, BakedAnimations> getBakedAnimations() {
        // Built on the first call and then kept, so a later resource reload does not refresh it
        // here, unlike GeckoLib, which rebuilds its caches on each reload.
        if (animations == null) {
            animations = new HashMap<>();
            load("animations", ".animation.json", (id, json) -> animations.put(id, bakeAnimations(json)));
        }
        return animations;
    }

    public static synchronized Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        if (models == null) {
            models = new HashMap<>();
            load("geo", ".geo.json", (id, json) -> models.put(id, BakedModelFactory.getForNamespace(id.getNamespace())
                    .constructGeoModel(GeometryTree.fromModel(new Model(json)))));
        }
        return models;
    }

    private static void load(String folder, String suffix, java.util.function.BiConsumer<ResourceLocation, JsonObject> sink) {
        for (Map.Entry<ResourceLocation, Resource> e : Minecraft.getInstance().getResourceManager()
                .listResources(folder, id -> id.getPath().endsWith(suffix)).entrySet()) {
            try (Reader in = e.getValue().openAsReader()) {
                sink.accept(e.getKey(), JsonParser.parseReader(in).getAsJsonObject());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    /** Each clip of the file, with its bones' rotation (degrees to radians), position and scale tracks. */
    private static BakedAnimations bakeAnimations(JsonObject json) {
        Map<String, Animation> clips = new LinkedHashMap<>();
        JsonObject all = json.has("animations") ? json.getAsJsonObject("animations") : new JsonObject();
        for (Map.Entry<String, JsonElement> clip : all.entrySet()) {
            JsonObject c = clip.getValue().getAsJsonObject();
            List<BoneAnimation> bones = new ArrayList<>();
            JsonObject boneTracks = c.has("bones") ? c.getAsJsonObject("bones") : new JsonObject();
            for (Map.Entry<String, JsonElement> bone : boneTracks.entrySet()) {
                JsonObject b = bone.getValue().getAsJsonObject();
                bones.add(new BoneAnimation(bone.getKey(), track(b.get("rotation"), Math.PI / 180),
                        track(b.get("position"), 1), track(b.get("scale"), 1)));
            }
            double length = c.has("animation_length") ? c.get("animation_length").getAsDouble() : 0;
            clips.put(clip.getKey(), new Animation(clip.getKey(), length, bones.toArray(BoneAnimation[]::new)));
        }
        return new BakedAnimations(clips);
    }

    /** A channel as a constant [x, y, z] or as {"time": [x, y, z], ...}: one keyframe per time, in order. */
    private static KeyframeStack<Keyframe<MathValue>> track(JsonElement channel, double unit) {
        List<List<Keyframe<MathValue>>> axes = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        if (channel == null) return new KeyframeStack<>(axes.get(0), axes.get(1), axes.get(2));
        TreeMap<Double, JsonArray> frames = new TreeMap<>();
        if (channel.isJsonArray()) frames.put(0.0, channel.getAsJsonArray());
        else for (Map.Entry<String, JsonElement> f : channel.getAsJsonObject().entrySet()) frames.put(Double.parseDouble(f.getKey()), f.getValue().getAsJsonArray());
        double lastTime = 0;
        double[] last = null;
        for (Map.Entry<Double, JsonArray> f : frames.entrySet()) {
            double[] value = new double[3];
            // Each entry must be a number here; a Molang expression string, which GeckoLib
            // evaluates, makes getAsDouble throw NumberFormatException.
            for (int i = 0; i < 3; i++) value[i] = f.getValue().get(i).getAsDouble() * unit;
            for (int i = 0; i < 3; i++) {
                double start = last == null ? value[i] : last[i], end = value[i];
                // These keyframes hold only fixed start and end values, with no easing; GeckoLib's
                // keyframes also carry an easing type and its arguments.
                axes.get(i).add(new Keyframe<>(f.getKey() - lastTime, () -> start, () -> end));
            }
            lastTime = f.getKey();
            last = value;
        }
        return new KeyframeStack<>(axes.get(0), axes.get(1), axes.get(2));
    }
}
