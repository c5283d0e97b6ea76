/*
 * Walks a geometry JSON tree from minecraft:geometry through bones to cubes. Each cube whose uv is
 * a [u, v] array is rewritten into an object of six faces, each with its own uv origin and uv_size
 * derived from the cube's size. Missing arrays and non-object entries are skipped rather than
 * treated as errors, and all edits happen in place on the given objects.
 */
package com.garnelia.gallifreyslegacy.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Expands box-UV cubes in TARDIS geo JSON to per-face UVs using the classic box layout:
 * east/west faces are {@code dz·dy}, north/south {@code dx·dy}, up {@code dx·dz}, and down
 * {@code dx·dz} with a negative v size. Object-form UVs are left untouched.
 */
public final class TardisBoxUvExpander {

    private TardisBoxUvExpander() {}

    /** Expand every box-UV cube in a geometry JSON tree, in place. */
    public static void expandAll(JsonObject root) {
        if (root == null) {
            return;
        }
        JsonArray geos = root.getAsJsonArray("minecraft:geometry");
        if (geos == null) {
            return;
        }
        for (JsonElement gEl : geos) {
            if (!gEl.isJsonObject()) {
                continue;
            }
            JsonArray bones = gEl.getAsJsonObject().getAsJsonArray("bones");
            if (bones == null) {
                continue;
            }
            for (JsonElement bEl : bones) {
                if (!bEl.isJsonObject()) {
                    continue;
                }
                JsonArray cubes = bEl.getAsJsonObject().getAsJsonArray("cubes");
                if (cubes == null) {
                    continue;
                }
                for (JsonElement cEl : cubes) {
                    if (cEl.isJsonObject()) {
                        expandCube(cEl.getAsJsonObject());
                    }
                }
            }
        }
    }

    /**
     * For example, uv [0, 0] and size [2, 3, 4] give east at (0, 4) size 4×3, west (6, 4) 4×3,
     * north (4, 4) 2×3, south (10, 4) 2×3, up (4, 0) 2×4 and down (6, 4) 2×−4. The down face's
     * negative height runs back up to v = 0.
     */
    static void expandCube(JsonObject cube) {
        JsonElement uvEl = cube.get("uv");
        if (uvEl == null || !uvEl.isJsonArray()) {
            return; // already per-face or no UV
        }
        JsonArray uvArr = uvEl.getAsJsonArray();
        if (uvArr.size() < 2) {
            return;
        }
        double u = uvArr.get(0).getAsDouble();
        double v = uvArr.get(1).getAsDouble();
        // A missing or short size becomes zeros, so every face is still written, but with zero
        // extent.
        double[] size = arr3(cube.getAsJsonArray("size"));
        // Absolute values keep face sizes positive even for negative cube sizes, which leaves the
        // down face's negative v size as the only sign flip.
        double sx = Math.abs(size[0]);
        double sy = Math.abs(size[1]);
        double sz = Math.abs(size[2]);
        JsonObject faces = new JsonObject();
        faces.add("east", face(u, v + sz, sz, sy));
        faces.add("west", face(u + sz + sx, v + sz, sz, sy));
        faces.add("north", face(u + sz, v + sz, sx, sy));
        faces.add("south", face(u + sz + sx + sz, v + sz, sx, sy));
        faces.add("up", face(u + sz, v, sx, sz));
        faces.add("down", face(u + sz + sx, v + sz, sx, -sz));
        // Replacing the array with an object makes a second pass over the same cube a no-op, since
        // the array check at the top then returns early.
        cube.add("uv", faces);
    }

    private static JsonObject face(double u, double v, double uSize, double vSize) {
        JsonObject f = new JsonObject();
        f.add("uv", pair(u, v));
        f.add("uv_size", pair(uSize, vSize));
        return f;
    }

    private static JsonArray pair(double a, double b) {
        JsonArray arr = new JsonArray();
        arr.add(new JsonPrimitive(a));
        arr.add(new JsonPrimitive(b));
        return arr;
    }

    private static double[] arr3(JsonArray arr) {
        if (arr == null || arr.size() < 3) {
            return new double[]{0, 0, 0};
        }
        return new double[]{arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble()};
    }
}
