/*
 * Turns marked bones in an exterior shell's Bedrock-style geo JSON into portal profiles (size,
 * centre offset, facing and left/right halves) for the main and tucked door openings. The public
 * entry points go through shellProfile, which memoises per normalised geo id and marker. On a
 * cache miss it calls readMarkerBounds to union the marked cubes, with bone rotations applied, and
 * profileFromMarkerBounds to convert those pixel bounds to block units. When a shell has no tucked
 * marker, tuckedProfile reuses the main profile and moves it to a back wall found by
 * scanInnerBackZ. Both caches are static, shared across threads, and wiped whenever geo resources
 * reload.
 */
package com.garnelia.gallifreyslegacy.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisGeoResources;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager.PortalProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Derives the <b>main</b> and <b>tucked</b> portal profiles from marked bones
 * in the exterior geo model.
 *
 * <p>An exterior model places cubes under these bone names:
 * <ul>
 *   <li><b>{@code main}</b> or <b>{@code portal}</b> — the materialised door aperture</li>
 *   <li><b>{@code tucked}</b> or <b>{@code vestibule}</b> — the alternate aperture used when the exterior is tucked in</li>
 * </ul>
 *
 * All cubes under a marked subtree are unioned, with bone rotations applied,
 * and their size and centre give the profile.
 *
 * <p>If the requested shell id has no usable marked main profile, callers fall back
 * to the built-in doors preset ({@link TardisPortalManager#geoProfilePublic}).
 */
public final class TardisShellPortal {

    /** Marked portal role: selects which bone names are looked for. */
    public enum Marker { MAIN, TUCKED }

    /**
     * Keyed by the normalised geo id, so exterior types that normalise to the same model share one
     * cached entry per marker.
     */
    private record CacheKey(ResourceLocation shell, Marker marker) {}

    private static final Map<CacheKey, PortalProfile> CACHE = new ConcurrentHashMap<>();
    /** FALSE means "known not supported"; no entry means "not yet checked". */
    private static final Map<CacheKey, Boolean> SUPPORTS = new ConcurrentHashMap<>();

    static {
        // Cached profiles come from model files, so both maps are dropped on every geo reload;
        // otherwise an edited model would keep serving stale bounds.
        TardisGeoResources.onReload(() -> {
            CACHE.clear();
            SUPPORTS.clear();
        });
    }

    private TardisShellPortal() {}

    /**
     * Profile for the main materialised door, using the offset / normal computed
     * from that marker. Returns {@code null} when the shell has no marked
     * {@code main}/{@code portal} bone.
     */
    @Nullable
    public static PortalProfile mainProfile(ResourceLocation exteriorType) {
        return shellProfile(exteriorType, Marker.MAIN);
    }

    /**
     * Exterior door profile: marked {@code main}/{@code portal} when present,
     * else the hardcoded geo preset.
     */
    public static PortalProfile exteriorPortalProfile(ResourceLocation exteriorType) {
        // A null here means the shell has no usable main marker; the preset is then returned, so
        // this method never returns null itself.
        PortalProfile shell = mainProfile(exteriorType);
        return shell != null ? shell : TardisPortalManager.geoProfilePublic(exteriorType);
    }

    /**
     * Profile for the <b>tucked-in</b> exterior door.
     *
     * <p>Uses the marked {@code tucked}/{@code vestibule} cubes from the shell
     * geo for size and offsets, with the main door's model normal. Without a
     * tucked marker, the main profile is reused with its Z moved to the shell's
     * inner back wall.
     */
    public static PortalProfile tuckedProfile(ResourceLocation exteriorType) {
        PortalProfile marked = shellProfile(exteriorType, Marker.TUCKED);
        if (marked != null) {
            // The facing always comes from the exterior profile, which may be the built-in preset
            // if the shell has a tucked marker but no main marker.
            PortalProfile main = exteriorPortalProfile(exteriorType);
            // Main door facing; tucked size and offsets.
            return new PortalProfile(
                    marked.width(), marked.height(),
                    marked.offsetX(), marked.offsetY(), marked.offsetZ(),
                    main.modelNormal(),
                    marked.leftWidth(), marked.leftOffsetX(),
                    marked.rightWidth(), marked.rightOffsetX()
            );
        }
        // No tucked marker: keep main's dimensions and facing, but place the
        // door on the scanned back wall (or mirror main's depth).
        PortalProfile main = exteriorPortalProfile(exteriorType);
        Double scanned = scanInnerBackZ(exteriorType, main.modelNormal());
        // Without a scanned wall, the main door's depth is mirrored through z=0, so a main offsetZ
        // of 0.5 gives a backZ of -0.5.
        double backZ = scanned != null ? scanned : -main.offsetZ();
        // A depth this close to the centre line would put the tucked door in the middle of the
        // shell. For example, a main offsetZ of 0.1 mirrors to -0.1 and is replaced by ±0.45, with
        // the sign chosen by the main normal.
        if (Math.abs(backZ) < 0.2) {
            backZ = main.modelNormal() == Direction.NORTH ? 0.45 : -0.45;
        }
        Direction back = main.modelNormal();
        return new PortalProfile(
                main.width(), main.height(),
                main.offsetX(), main.offsetY(), backZ,
                back,
                main.leftWidth(), main.leftOffsetX(),
                main.rightWidth(), main.rightOffsetX()
        );
    }

    /**
     * Answers from SUPPORTS first, so a shell already found to lack the marker costs one map
     * lookup and no JSON parsing. Only on a first request is the model read and the result
     * recorded in both maps.
     */
    @Nullable
    private static PortalProfile shellProfile(ResourceLocation exteriorType, Marker marker) {
        ResourceLocation shell = TardisDoorsGeoComposer.normalizeGeoId(exteriorType);
        CacheKey key = new CacheKey(shell, marker);
        Boolean supported = SUPPORTS.get(key);
        if (Boolean.FALSE.equals(supported)) return null;
        if (Boolean.TRUE.equals(supported)) return CACHE.get(key);

        Bounds bounds = readMarkerBounds(shell, marker);
        if (bounds == null) {
            SUPPORTS.put(key, false);
            return null;
        }
        PortalProfile profile = profileFromMarkerBounds(bounds, marker);
        // The profile is stored before the TRUE flag, so a thread that sees TRUE in SUPPORTS finds
        // the cached profile.
        CACHE.put(key, profile);
        SUPPORTS.put(key, true);
        TardisMod.LOGGER.debug("Shell {} marker for {}: width={}, height={}, offset=({}, {}, {})",
                marker, shell, profile.width(), profile.height(), profile.offsetX(), profile.offsetY(), profile.offsetZ());
        return profile;
    }

    /**
     * Scans the unmarked cubes below y=46px for the shell's inner back wall
     * and returns its Z in blocks, inset by one pixel, or {@code null} if none.
     */
    @Nullable
    private static Double scanInnerBackZ(ResourceLocation exteriorType, Direction doorNormal) {
        ResourceLocation shell = TardisDoorsGeoComposer.normalizeGeoId(exteriorType);
        JsonObject root = TardisDoorsGeoComposer.loadGeoJsonPublic(shell);
        if (root == null) return null;
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        if (geometries == null || geometries.isEmpty()) return null;

        // First pass: collects each bone's parent, pivot and rotation so the second pass can walk
        // ancestor chains. Bones with the same name in different geometries merge into one entry,
        // and later values overwrite earlier ones.
        Map<String, BoneInfo> bonesByName = new HashMap<>();
        for (JsonElement g : geometries) {
            JsonObject geo = g.getAsJsonObject();
            JsonArray bones = geo.getAsJsonArray("bones");
            if (bones == null) continue;
            for (JsonElement b : bones) {
                JsonObject bone = b.getAsJsonObject();
                String name = bone.has("name") ? bone.get("name").getAsString() : "";
                BoneInfo info = bonesByName.computeIfAbsent(name, BoneInfo::new);
                if (bone.has("parent")) info.parent = bone.get("parent").getAsString();
                if (bone.has("pivot")) info.pivot = vec3Array(bone.getAsJsonArray("pivot"));
                if (bone.has("rotation")) info.rotation = vec3Array(bone.getAsJsonArray("rotation"));
            }
        }

        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (JsonElement g : geometries) {
            JsonObject geo = g.getAsJsonObject();
            JsonArray bones = geo.getAsJsonArray("bones");
            if (bones == null) continue;
            for (JsonElement b : bones) {
                JsonObject bone = b.getAsJsonObject();
                String name = bone.has("name") ? bone.get("name").getAsString() : "";
                // Only the bone's own name is compared, case-insensitively. Cubes in child bones
                // of these marked bones are therefore still scanned.
                if (name.toLowerCase().equals("main") || name.toLowerCase().equals("portal")
                        || name.toLowerCase().equals("tucked") || name.toLowerCase().equals("doors")) continue;
                BoneInfo info = bonesByName.get(name);
                JsonArray cubes = bone.getAsJsonArray("cubes");
                if (cubes == null || info == null) continue;
                for (JsonElement c : cubes) {
                    JsonObject cube = c.getAsJsonObject();
                    if (!cube.has("origin") || !cube.has("size")) continue;
                    double[] origin = vec3Array(cube.getAsJsonArray("origin"));
                    double[] size = vec3Array(cube.getAsJsonArray("size"));
                    // The test uses only the cube's bottom Y. A cube that starts below 46 px
                    // counts even if it reaches above it.
                    if (origin[1] >= 46) continue;
                    double[] pivot = cube.has("pivot") ? vec3Array(cube.getAsJsonArray("pivot")) : null;
                    double[] rotation = cube.has("rotation") ? vec3Array(cube.getAsJsonArray("rotation")) : null;
                    double[][] corners = {
                            {origin[0], origin[1], origin[2]},
                            {origin[0] + size[0], origin[1], origin[2]},
                            {origin[0], origin[1] + size[1], origin[2]},
                            {origin[0] + size[0], origin[1] + size[1], origin[2]},
                            {origin[0], origin[1], origin[2] + size[2]},
                            {origin[0] + size[0], origin[1], origin[2] + size[2]},
                            {origin[0], origin[1] + size[1], origin[2] + size[2]},
                            {origin[0] + size[0], origin[1] + size[1], origin[2] + size[2]}
                    };
                    // Each corner is first turned by the cube's own rotation, then by every
                    // rotated ancestor from the bone upward. The result is in the same model space
                    // as the marker bounds.
                    for (double[] corner : corners) {
                        double[] p = corner;
                        if (pivot != null && rotation != null
                                && (rotation[0] != 0 || rotation[1] != 0 || rotation[2] != 0)) {
                            p = rotatePointAround(p, pivot, rotation);
                        }
                        BoneInfo cursor = info;
                        while (cursor != null) {
                            if (cursor.rotation != null && cursor.pivot != null
                                    && (cursor.rotation[0] != 0 || cursor.rotation[1] != 0 || cursor.rotation[2] != 0)) {
                                p = rotatePointAround(p, cursor.pivot, cursor.rotation);
                            }
                            cursor = parentOf(cursor, bonesByName);
                        }
                        minZ = Math.min(minZ, p[2]);
                        maxZ = Math.max(maxZ, p[2]);
                    }
                }
            }
        }

        // An infinite minimum means no cube survived the filters. Returning null here makes
        // tuckedProfile fall back to mirroring the main depth.
        if (minZ == Double.POSITIVE_INFINITY) return null;
        double inset = 1.0;
        // The wall is taken on the side opposite the door, moved one pixel inward. For example,
        // with minZ -8 and maxZ 8 and a SOUTH door, the result is (-8 + 1) / 16 = -0.4375 blocks.
        double zPx = doorNormal == Direction.SOUTH ? (minZ + inset) : (maxZ - inset);
        return zPx / 16.0;
    }

    /**
     * Single pass: records the hierarchy and accumulates each bone's own cubes, unrotated, into
     * its bounds. Per-cube pivot and rotation are not used here. The marked bones are then unioned
     * after their ancestor rotations are applied. Returns null when no bone with cubes matches the
     * marker.
     */
    @Nullable
    private static Bounds readMarkerBounds(ResourceLocation shellGeo, Marker marker) {
        JsonObject root = TardisDoorsGeoComposer.loadGeoJsonPublic(shellGeo);
        if (root == null) return null;
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        if (geometries == null || geometries.isEmpty()) return null;

        Map<String, BoneInfo> bonesByName = new HashMap<>();
        for (JsonElement g : geometries) {
            JsonObject geo = g.getAsJsonObject();
            JsonArray bones = geo.getAsJsonArray("bones");
            if (bones == null) continue;
            for (JsonElement b : bones) {
                JsonObject bone = b.getAsJsonObject();
                String name = bone.has("name") ? bone.get("name").getAsString() : "";
                String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
                BoneInfo info = bonesByName.computeIfAbsent(name, BoneInfo::new);
                if (parent != null) info.parent = parent;
                if (bone.has("pivot")) info.pivot = vec3Array(bone.getAsJsonArray("pivot"));
                if (bone.has("rotation")) info.rotation = vec3Array(bone.getAsJsonArray("rotation"));

                JsonArray cubes = bone.getAsJsonArray("cubes");
                if (cubes != null) {
                    for (JsonElement c : cubes) {
                        addCube(info.bounds, c.getAsJsonObject());
                    }
                }
            }
        }

        Bounds acc = new Bounds();
        for (BoneInfo bone : bonesByName.values()) {
            if (!bone.bounds.hasValues()) continue;
            // A bone matches when it, or any ancestor, carries a marker name. That is how every
            // cube under a marked subtree is picked up.
            if (!matchesMarker(bone, bonesByName, marker)) continue;
            acc.union(applyParentRotations(bone, bonesByName));
        }
        return acc.hasValues() ? acc : null;
    }

    /**
     * Walks from the bone up through its parents, comparing names case-insensitively. TUCKED
     * accepts "tucked" or "vestibule"; MAIN accepts "main" or "portal". The walk stops at a bone
     * with no parent or whose parent name is not in the map.
     */
    private static boolean matchesMarker(BoneInfo bone, Map<String, BoneInfo> bonesByName, Marker marker) {
        BoneInfo cursor = bone;
        while (cursor != null) {
            if (cursor.name != null) {
                String n = cursor.name.toLowerCase();
                if (marker == Marker.TUCKED) {
                    if (n.equals("tucked") || n.equals("vestibule")) return true;
                } else {
                    if (n.equals("main") || n.equals("portal")) return true;
                }
            }
            cursor = parentOf(cursor, bonesByName);
        }
        return false;
    }

    /**
     * Returns null both for a root bone and for a parent name that no parsed bone declares. Either
     * case ends an ancestor walk.
     */
    @Nullable
    private static BoneInfo parentOf(BoneInfo bone, Map<String, BoneInfo> bonesByName) {
        return bone.parent == null ? null : bonesByName.get(bone.parent);
    }

    /**
     * Mutable record of one bone, filled in while the geo JSON is parsed. bounds holds only this
     * bone's own cubes in raw model pixels, before any rotation.
     */
    private static final class BoneInfo {
        final String name;
        String parent;
        double[] pivot;
        double[] rotation;
        final Bounds bounds = new Bounds();

        BoneInfo(String name) {
            this.name = name;
        }
    }

    /**
     * Converts pixel bounds to blocks by dividing by 16, and centres by dividing the sum of min
     * and max by 32. For X from -8 to 8 and Y from 0 to 32, this gives width 1, height 2, offsetX
     * 0 and offsetY 1. The X offset is negated while Y and Z keep their sign.
     */
    private static PortalProfile profileFromMarkerBounds(Bounds b, Marker marker) {
        double width = (b.maxX - b.minX) / 16.0;
        double height = (b.maxY - b.minY) / 16.0;
        double offsetX = -(b.minX + b.maxX) / 32.0;
        double offsetY = (b.minY + b.maxY) / 32.0;
        double sizingCentreZ = (b.minZ + b.maxZ) / 32.0;

        // A Z centre of exactly zero counts as NORTH.
        Direction modelNormal = sizingCentreZ > 0 ? Direction.SOUTH : Direction.NORTH;
        double depthPlane = (b.minZ + b.maxZ) / 32.0;

        // Main door: sit on the sizing plane, then nudge inward by the
        // configured depth offset.
        // Tucked: keep the marked cube centre as-is.
        double offsetZ = depthPlane;
        if (marker != Marker.TUCKED) {
            // With a positive configured offset, the plane moves toward z=0: a SOUTH centre at 0.5
            // with offset 0.1 becomes 0.4, and a NORTH centre at -0.5 becomes -0.4.
            double inwardSign = modelNormal == Direction.NORTH ? 1.0 : -1.0;
            offsetZ = depthPlane + inwardSign * (double) TardisConfig.PORTAL_DEPTH_OFFSET.get();
        }

        // Zero or negative extents fall back to the configured portal size, so a degenerate marker
        // still yields a usable opening.
        if (width <= 0) width = TardisConfig.PORTAL_WIDTH.get();
        if (height <= 0) height = TardisConfig.PORTAL_HEIGHT.get();

        // The opening is split into two equal halves centred a quarter width either side. With
        // width 1 and offsetX 0, the left half is at 0.25 and the right half at -0.25.
        double half = width / 2.0;
        double leftWidth = half;
        double rightWidth = half;
        double leftOffsetX = offsetX + (width / 4.0);
        double rightOffsetX = offsetX - (width / 4.0);

        return new PortalProfile(width, height,
                offsetX, offsetY, offsetZ, modelNormal,
                leftWidth, leftOffsetX, rightWidth, rightOffsetX);
    }

    /**
     * Axis-aligned box in model pixels. Infinite sentinels mark it as empty until the first
     * include.
     */
    private static final class Bounds {
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;

        /**
         * The first three arguments only lower the minima and the last three only raise the
         * maxima. Callers pass the low corner first, or the same point twice to add a single
         * point.
         */
        private void include(double x1, double y1, double z1, double x2, double y2, double z2) {
            minX = Math.min(minX, x1);
            minY = Math.min(minY, y1);
            minZ = Math.min(minZ, z1);
            maxX = Math.max(maxX, x2);
            maxY = Math.max(maxY, y2);
            maxZ = Math.max(maxZ, z2);
        }

        /**
         * Empty boxes are skipped, because their infinite sentinels would otherwise be copied into
         * this box's extents.
         */
        private void union(Bounds other) {
            if (other.hasValues()) {
                include(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
            }
        }

        /**
         * Checking minX alone is enough, because include always sets all six fields together.
         */
        private boolean hasValues() {
            return minX != Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Reads exactly the first three elements as doubles. Gson throws if the array is shorter or an
     * element is not numeric.
     */
    private static double[] vec3Array(JsonArray arr) {
        return new double[]{arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble()};
    }

    /**
     * Extends the box by the cube's origin-to-origin-plus-size extent, without using any rotation
     * the cube declares.
     */
    private static void addCube(Bounds bounds, JsonObject cube) {
        JsonArray origin = cube.getAsJsonArray("origin");
        JsonArray size = cube.getAsJsonArray("size");
        double ox = origin.get(0).getAsDouble();
        double oy = origin.get(1).getAsDouble();
        double oz = origin.get(2).getAsDouble();
        double sx = size.get(0).getAsDouble();
        double sy = size.get(1).getAsDouble();
        double sz = size.get(2).getAsDouble();
        bounds.include(ox, oy, oz, ox + sx, oy + sy, oz + sz);
    }

    /**
     * When no bone in the chain has a non-zero rotation, the bone's own bounds object is returned,
     * not a copy. Callers only read it.
     */
    private static Bounds applyParentRotations(BoneInfo bone, Map<String, BoneInfo> bonesByName) {
        boolean anyRotation = false;
        BoneInfo c = bone;
        while (c != null) {
            if (c.rotation != null && (c.rotation[0] != 0 || c.rotation[1] != 0 || c.rotation[2] != 0)) {
                anyRotation = true;
                break;
            }
            c = parentOf(c, bonesByName);
        }
        if (!anyRotation) return bone.bounds;

        double[][] corners = {
                {bone.bounds.minX, bone.bounds.minY, bone.bounds.minZ},
                {bone.bounds.maxX, bone.bounds.minY, bone.bounds.minZ},
                {bone.bounds.minX, bone.bounds.maxY, bone.bounds.minZ},
                {bone.bounds.maxX, bone.bounds.maxY, bone.bounds.minZ},
                {bone.bounds.minX, bone.bounds.minY, bone.bounds.maxZ},
                {bone.bounds.maxX, bone.bounds.minY, bone.bounds.maxZ},
                {bone.bounds.minX, bone.bounds.maxY, bone.bounds.maxZ},
                {bone.bounds.maxX, bone.bounds.maxY, bone.bounds.maxZ},
        };

        Bounds out = new Bounds();
        // Each of the eight box corners is transformed through the bone and then each ancestor in
        // turn, and the result is the box around the moved corners. A rotated box is therefore
        // enclosed, possibly loosely. A rotation with no pivot leaves points unmoved.
        for (double[] corner : corners) {
            double[] p = corner;
            BoneInfo cursor = bone;
            while (cursor != null) {
                if (cursor.rotation != null && cursor.pivot != null
                        && (cursor.rotation[0] != 0 || cursor.rotation[1] != 0 || cursor.rotation[2] != 0)) {
                    p = rotatePointAround(p, cursor.pivot, cursor.rotation);
                }
                cursor = parentOf(cursor, bonesByName);
            }
            out.include(p[0], p[1], p[2], p[0], p[1], p[2]);
        }
        return out;
    }

    /** Rotates a point around a pivot by Euler angles in degrees, applied X, then Y, then Z. */
    private static double[] rotatePointAround(double[] p, double[] pivot, double[] rotDeg) {
        double rx = Math.toRadians(rotDeg[0]);
        double ry = Math.toRadians(rotDeg[1]);
        double rz = Math.toRadians(rotDeg[2]);
        double cosX = Math.cos(rx), sinX = Math.sin(rx);
        double cosY = Math.cos(ry), sinY = Math.sin(ry);
        double cosZ = Math.cos(rz), sinZ = Math.sin(rz);

        double dx = p[0] - pivot[0];
        double dy = p[1] - pivot[1];
        double dz = p[2] - pivot[2];

        // Rotation about X changes Y and Z, then rotation about Y changes X and Z, then rotation
        // about Z changes X and Y. For example, point (1,0,0) about the origin with rotation
        // (0,90,0) becomes (0,0,-1).
        double y1 = dy * cosX - dz * sinX;
        double z1 = dy * sinX + dz * cosX;
        double x2 = dx * cosY + z1 * sinY;
        double z2 = -dx * sinY + z1 * cosY;
        double x3 = x2 * cosZ - y1 * sinZ;
        double y3 = x2 * sinZ + y1 * cosZ;

        return new double[]{x3 + pivot[0], y3 + pivot[1], z2 + pivot[2]};
    }

}
