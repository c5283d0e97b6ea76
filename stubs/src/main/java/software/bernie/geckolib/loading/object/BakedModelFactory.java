// Stand-in for GeckoLib's BakedModelFactory: bakes a geo file's bones (name, parent, pivot, rotation) and cube boxes.
package software.bernie.geckolib.loading.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

public interface BakedModelFactory {
    BakedModelFactory DEFAULT = BakedModelFactory::bake;

    BakedGeoModel constructGeoModel(GeometryTree geometryTree);

    static BakedModelFactory getForNamespace(String namespace) {
        // Every namespace gets the default baker here; GeckoLib returns a factory registered for
        // the namespace when there is one.
        return DEFAULT;
    }

    // Baked space mirrors geo X (as the mod's own geo readers do); angles become radians, with the
    // geo's X and Y angles negated and Z kept. Vertices are in blocks, pivots in geo units.
    private static BakedGeoModel bake(GeometryTree tree) {
        List<GeoBone> top = new ArrayList<>();
        JsonArray geos = tree.model() == null ? null : tree.model().json().getAsJsonArray("minecraft:geometry");
        if (geos == null || geos.isEmpty() || !geos.get(0).getAsJsonObject().has("bones")) return new BakedGeoModel(top);
        Map<String, JsonObject> source = new LinkedHashMap<>();
        for (JsonElement e : geos.get(0).getAsJsonObject().getAsJsonArray("bones")) {
            source.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject());
        }
        Map<String, GeoBone> baked = new LinkedHashMap<>();
        for (String name : source.keySet()) bone(name, source, baked, top);
        return new BakedGeoModel(top);
    }

    private static GeoBone bone(String name, Map<String, JsonObject> source, Map<String, GeoBone> baked, List<GeoBone> top) {
        GeoBone done = baked.get(name);
        if (done != null) return done;
        JsonObject json = source.get(name);
        String parentName = json.has("parent") ? json.get("parent").getAsString() : null;
        GeoBone parent = parentName != null && source.containsKey(parentName) ? bone(parentName, source, baked, top) : null;
        float[] p = vec(json, "pivot");
        float[] r = vec(json, "rotation");
        GeoBone bone = new GeoBone(parent, name, -p[0], p[1], p[2], -rad(r[0]), -rad(r[1]), rad(r[2]));
        baked.put(name, bone);
        (parent != null ? parent.getChildBones() : top).add(bone);
        if (json.has("cubes")) {
            for (JsonElement e : json.getAsJsonArray("cubes")) bone.getCubes().add(cube(e.getAsJsonObject()));
        }
        return bone;
    }

    private static GeoCube cube(JsonObject json) {
        float[] o = vec(json, "origin");
        float[] s = vec(json, "size");
        float[] p = vec(json, "pivot");
        float[] r = vec(json, "rotation");
        float[] xs = {-(o[0] + s[0]) / 16f, -o[0] / 16f};
        float[] ys = {o[1] / 16f, (o[1] + s[1]) / 16f};
        float[] zs = {o[2] / 16f, (o[2] + s[2]) / 16f};
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        GeoQuad[] quads = new GeoQuad[faces.length];
        for (int f = 0; f < faces.length; f++) {
            GeoVertex[] vertices = new GeoVertex[4];
            for (int v = 0; v < 4; v++) {
                int c = faces[f][v];
                // Texture coordinates stay at zero, and no inflate or mirror value is read;
                // GeckoLib maps each face's UVs from the cube's uv data.
                vertices[v] = new GeoVertex(new Vector3f(xs[c >> 2], ys[(c >> 1) & 1], zs[c & 1]), 0, 0);
            }
            quads[f] = new GeoQuad(vertices);
        }
        return new GeoCube(quads, new Vec3(-p[0], p[1], p[2]), new Vec3(-rad(r[0]), -rad(r[1]), rad(r[2])));
    }

    private static float[] vec(JsonObject json, String key) {
        float[] out = new float[3];
        JsonArray array = json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key) : null;
        for (int i = 0; array != null && i < 3 && i < array.size(); i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    private static float rad(float degrees) {
        return (float) Math.toRadians(degrees);
    }
}
