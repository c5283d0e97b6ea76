/*
 * Checks geo models against their declared texture size and builds a list of findings. For each
 * registered exterior it takes the host model and the doors and frame models derived from it, then
 * adds fixed shared doors, frame and interior door models. A WARN is produced when the largest UV
 * reached by any counted cube is larger than texture_width or texture_height in the first geometry
 * description, and a NOTE when the PNG header size differs from those declared values. A model,
 * texture or declared size that can't be found produces no finding. validate only collects
 * findings, log only writes them, and validateAndLog does both.
 */
package com.garnelia.gallifreyslegacy.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.content.TardisExteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Validates TARDIS-related geo models and texture resolution.
 *
 * <p>Warns when a model's UVs reach beyond its declared texture resolution, and notes when the
 * texture PNG's size differs from the declared resolution.</p>
 */
public final class TardisGeoValidator {

    private TardisGeoValidator() {}

    /**
     * log writes WARN findings at warn level and NOTE findings at info level.
     */
    public enum Level { WARN, NOTE }

    public record Finding(Level level, ResourceLocation geo, String message) {}

    /** Validate all registered TARDIS exteriors and the shared door / frame models. */
    public static List<Finding> validate() {
        List<Finding> findings = new ArrayList<>();
        // Holds geo ids already checked for UV bounds, so a model shared by several exteriors
        // warns only once. Texture checks are not deduplicated, because the same geo may be paired
        // with a different texture for each definition.
        Set<ResourceLocation> checkedUv = new LinkedHashSet<>();

        for (TardisExteriorDef def : TardisExteriorRegistry.all()) {
            // The doors and frame ids below are derived from this normalized host id.
            ResourceLocation hostGeo = TardisDoorsGeoComposer.normalizeGeoId(def.modelResource());
            checkUvBounds(hostGeo, findings, checkedUv);
            checkTextureResolution(hostGeo, def.textureLocation(), findings);

            ResourceLocation doorsGeo = TardisDoorsGeoComposer.doorsGeoFor(hostGeo);
            checkUvBounds(doorsGeo, findings, checkedUv);
            checkTextureResolution(doorsGeo, def.doorsTextureLocation(), findings);

            ResourceLocation frameGeo = TardisDoorsGeoComposer.frameGeoFor(hostGeo);
            checkUvBounds(frameGeo, findings, checkedUv);
            checkTextureResolution(frameGeo, def.frameTextureLocation(), findings);
        }

        // Shared models already met in the loop are skipped by the checked set.
        checkUvBounds(TardisDoorsGeoComposer.DOORS_GEO, findings, checkedUv);
        checkUvBounds(TardisDoorsGeoComposer.FRAME_GEO, findings, checkedUv);
        checkUvBounds(com.garnelia.gallifreyslegacy.TardisMod.id("interiors/door"), findings, checkedUv);

        return findings;
    }

    /** Log findings to the mod logger. */
    public static void log(List<Finding> findings) {
        // An empty list logs one pass message.
        if (findings.isEmpty()) {
            TardisMod.LOGGER.info("TARDIS geo UV validation passed: no texture-resolution issues found.");
            return;
        }
        for (Finding f : findings) {
            if (f.level() == Level.WARN) {
                TardisMod.LOGGER.warn("TARDIS geo UV: {}", f.message());
            } else {
                TardisMod.LOGGER.info("TARDIS geo UV: {}", f.message());
            }
        }
    }

    /** Run validation and log results. */
    public static List<Finding> validateAndLog() {
        List<Finding> findings = validate();
        log(findings);
        return findings;
    }

    private static void checkUvBounds(ResourceLocation geo, List<Finding> findings, Set<ResourceLocation> checked) {
        // Set.add returns false for an id seen before, which ends the check.
        if (!checked.add(geo)) return;
        JsonObject root = TardisDoorsGeoComposer.loadGeoJsonPublic(geo);
        if (root == null) return;

        double[] tex = textureDims(root);
        // With no declared size there is nothing to compare the UVs against.
        if (tex[0] <= 0 || tex[1] <= 0) return;

        double[] max = maxUv(root);
        // The small tolerance keeps a UV that lands exactly on the declared edge, up to
        // floating-point noise, from being reported.
        double eps = 0.001;
        if (!(max[0] > tex[0] + eps || max[1] > tex[1] + eps)) return;

        // Example: declared 64 x 64 with max UV (80, 40) gives suggestions nextPow2(80) = 128 and
        // nextPow2(64) = 64.
        int suggestW = nextPow2((int) Math.ceil(Math.max(max[0], tex[0])));
        int suggestH = nextPow2((int) Math.ceil(Math.max(max[1], tex[1])));
        findings.add(new Finding(Level.WARN, geo,
                String.format("%s declares texture resolution %.0f x %.0f, but its UVs reach "
                                + "(%.0f, %.0f) — out of bounds. Set the model's texture/UV resolution "
                                + "to at least %d x %d and re-export.",
                        geoLabel(geo), tex[0], tex[1], max[0], max[1], suggestW, suggestH)));
    }

    private static void checkTextureResolution(ResourceLocation geo, ResourceLocation texture, List<Finding> findings) {
        if (texture == null) return;
        JsonObject root = TardisDoorsGeoComposer.loadGeoJsonPublic(geo);
        if (root == null) return;

        double[] tex = textureDims(root);
        // The declared size is truncated to int, so 64.5 is compared as 64.
        int declW = (int) tex[0];
        int declH = (int) tex[1];
        if (declW <= 0 || declH <= 0) return;

        int[] png = TardisGeoResources.pngDimensions(texture);
        if (png == null) return;
        int pngW = png[0];
        int pngH = png[1];
        if (pngW == declW && pngH == declH) return;

        // Example: a 128 x 128 PNG against a declared 64 x 64 is a clean 2x multiple. A 128 x 64
        // PNG gives ratios 2 and 1, and a 32 x 32 PNG leaves a remainder, so both take the general
        // note.
        boolean cleanMultiple = declW > 0 && declH > 0
                && (pngW % declW == 0) && (pngH % declH == 0)
                && (pngW / declW) == (pngH / declH);
        if (cleanMultiple) {
            findings.add(new Finding(Level.NOTE, geo,
                    String.format("%s: texture %s is %d x %d but the model declares %d x %d (%dx high-DPI). "
                                    + "Runtime UV normalize remaps into the PNG sheet automatically.",
                            geoLabel(geo), texture, pngW, pngH, declW, declH, pngW / declW)));
        } else {
            findings.add(new Finding(Level.NOTE, geo,
                    String.format("%s: texture %s is %d x %d but the model declares %d x %d — "
                                    + "runtime UV normalize remaps into the PNG sheet. Prefer matching "
                                    + "Blockbench project size to the PNG.",
                            geoLabel(geo), texture, pngW, pngH, declW, declH)));
        }
    }

    private static double[] maxUv(JsonObject root) {
        // Starting at zero means negative UVs never raise the maximum.
        double maxU = 0;
        double maxV = 0;
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        if (geometries == null) return new double[]{0, 0};
        for (JsonElement gEl : geometries) {
            JsonArray bones = gEl.getAsJsonObject().getAsJsonArray("bones");
            if (bones == null) continue;
            for (JsonElement bEl : bones) {
                JsonObject bone = bEl.getAsJsonObject();
                if (bone.has("name")) {
                    String name = bone.get("name").getAsString();
                    // Cubes in bones named "doors" or "portal" are left out of the maximum.
                    if ("doors".equals(name) || "portal".equals(name)) continue;
                }
                JsonArray cubes = bone.getAsJsonArray("cubes");
                if (cubes == null) continue;
                for (JsonElement cEl : cubes) {
                    double[] ext = cubeUvExtent(cEl.getAsJsonObject());
                    maxU = Math.max(maxU, ext[0]);
                    maxV = Math.max(maxV, ext[1]);
                }
            }
        }
        return new double[]{maxU, maxV};
    }

    private static double[] cubeUvExtent(JsonObject cube) {
        JsonElement uvEl = cube.get("uv");
        if (uvEl == null) return new double[]{0, 0};
        if (uvEl.isJsonArray()) {
            // Box UV: the unwrapped cube spans 2*(x+z) wide and z+y high.
            JsonArray uv = uvEl.getAsJsonArray();
            double u = uv.size() > 0 ? uv.get(0).getAsDouble() : 0;
            double v = uv.size() > 1 ? uv.get(1).getAsDouble() : 0;
            double[] size = arr3(cube.getAsJsonArray("size"));
            double w = 2.0 * (Math.abs(size[0]) + Math.abs(size[2]));
            // Example: uv [0, 16] with size [4, 8, 2] gives width 2*(4+2) = 12 and height 2+8 =
            // 10, so the extent is (12, 26); abs lets negative sizes count the same.
            double h = Math.abs(size[2]) + Math.abs(size[1]);
            return new double[]{u + w, v + h};
        }
        if (uvEl.isJsonObject()) {
            double maxU = 0;
            double maxV = 0;
            for (Map.Entry<String, JsonElement> face : uvEl.getAsJsonObject().entrySet()) {
                // Faces that aren't objects, or have fewer than two uv values, are skipped. A
                // missing uv_size counts as zero, so only the corner counts.
                if (!face.getValue().isJsonObject()) continue;
                JsonObject f = face.getValue().getAsJsonObject();
                JsonArray fuv = f.getAsJsonArray("uv");
                if (fuv == null || fuv.size() < 2) continue;
                JsonArray fsize = f.getAsJsonArray("uv_size");
                double u = fuv.get(0).getAsDouble();
                double vv = fuv.get(1).getAsDouble();
                double w = fsize != null && fsize.size() > 0 ? fsize.get(0).getAsDouble() : 0;
                double h = fsize != null && fsize.size() > 1 ? fsize.get(1).getAsDouble() : 0;
                // Taking the larger of u and u+w covers flipped faces. Example: uv [10, 5] with
                // uv_size [-4, 6] reaches (10, 11).
                maxU = Math.max(maxU, Math.max(u, u + w));
                maxV = Math.max(maxV, Math.max(vv, vv + h));
            }
            return new double[]{maxU, maxV};
        }
        // A uv of any other JSON type adds nothing.
        return new double[]{0, 0};
    }

    private static double[] textureDims(JsonObject root) {
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        // Only the first geometry's description is read, although maxUv scans every geometry.
        if (geometries == null || geometries.isEmpty()) return new double[]{0, 0};
        JsonObject desc = geometries.get(0).getAsJsonObject().getAsJsonObject("description");
        if (desc == null) return new double[]{0, 0};
        double w = desc.has("texture_width") ? desc.get("texture_width").getAsDouble() : 0;
        double h = desc.has("texture_height") ? desc.get("texture_height").getAsDouble() : 0;
        return new double[]{w, h};
    }

    /**
     * Example: path "geo/tardis/box" becomes "ns:geo/tardis/box.geo.json", and "exterior.geo.json"
     * becomes "ns:geo/exterior.geo.json".
     */
    private static String geoLabel(ResourceLocation geo) {
        String p = geo.getPath();
        if (p.startsWith("geo/")) p = p.substring("geo/".length());
        if (!p.endsWith(".geo.json")) p = p + ".geo.json";
        return geo.getNamespace() + ":geo/" + p;
    }

    private static int nextPow2(int n) {
        // Starts at 16, so 16 is the smallest suggestion, and doubling stops at 65536. Example: 80
        // goes 16, 32, 64, 128.
        int p = 16;
        while (p < n && p < 65536) p <<= 1;
        return p;
    }

    private static double[] arr3(JsonArray arr) {
        // A missing or short size gives zeros, so a box-UV cube then reaches only its uv offset.
        if (arr == null || arr.size() < 3) return new double[]{0, 0, 0};
        return new double[]{arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble()};
    }
}
