/*
 * Builds GeckoLib geo models and collision geometry by grafting template bones (door panels from a
 * doors-only geo, trim from a portal-frame geo) into a host geo under its doors locator bone. A
 * request goes from bakeComposed, bakeComposedFrame or composeForCollision through shellGeos or
 * frameShellGeos, which look up the raw JSON. It then goes through metricsOf, which measures the
 * template's bounding box, and parseMount, which reads the host's placeholder cube. Finally
 * transformBoneJson or transformCubes maps each template point p to anchor + scale * (p - origin).
 * Interior door and interior portal-frame variants are synthesized on demand as JSON with a
 * resized placeholder cube. They are registered under derived ids that the lookup methods consult
 * before reading packs. Results are memoised in static concurrent maps that invalidateCaches
 * empties together and then counts in reloadGeneration.
 */
package com.garnelia.gallifreyslegacy.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.content.TardisExteriorDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.loading.json.raw.Model;
import software.bernie.geckolib.loading.json.typeadapter.KeyFramesAdapter;
import software.bernie.geckolib.loading.object.BakedModelFactory;
import software.bernie.geckolib.loading.object.GeometryTree;

/**
 * Two-part TARDIS geo system.
 *
 * <p>A host geo (exterior shell, interior door or portal frame) carries a {@code doors} locator bone whose
 * placeholder cube frames the doorway. The matching doors-only template ({@code *_doors.geo.json}, falling back to
 * {@link #DOORS_GEO}) supplies the {@code door_left}/{@code door_right} panels (plus an optional {@code portal}).
 * Composing re-parents those template bones to the host's {@code doors} locator and affine-maps them from the
 * template's bounding box onto the placeholder cube, so placement is host data and the template is only the panel
 * mesh.</p>
 */
public final class TardisDoorsGeoComposer {

    /** Shared doors-only template used when an exterior ships no doors geo of its own. */
    public static final ResourceLocation DOORS_GEO =
            TardisMod.id("shared/doors");

    private TardisDoorsGeoComposer() {}

    /** Path suffix of an exterior's own doors geo. */
    public static final String DOORS_GEO_SUFFIX = "_doors";

    /**
     * Memo from normalized host geo id to its resolved doors template id, filled by doorsGeoFor
     * and emptied by invalidateCaches.
     */
    private static final Map<ResourceLocation, ResourceLocation> DOORS_GEO_FOR =
            new ConcurrentHashMap<>();

    /** Doors template for each runtime-synthesized interior door variant (see {@link #interiorVariantId}). */
    private static final Map<ResourceLocation, ResourceLocation> SYNTHETIC_DOORS =
            new ConcurrentHashMap<>();

    /** Anchor of the synthesized interior door placeholder cube, in geo units. */
    public static final double INTERIOR_ANCHOR_X = 0.0;
    public static final double INTERIOR_ANCHOR_Y = 0.0;
    /**
     * The Z anchor plus the configured depth nudge gives the centre depth of the placeholder cube
     * that buildInteriorVariant and buildInteriorFrameVariant write into a synthesized interior
     * host.
     */
    public static final double INTERIOR_ANCHOR_Z = 7.5;

    /**
     * Returns the matching doors-only geo id for any supported geo request.
     *
     * <p>Resolution order:
     * <ol>
     *   <li>A synthesized interior variant returns the doors template it was built against.</li>
     *   <li>Already a doors geo (ends in {@code _doors} or {@code /doors}, or is {@link #DOORS_GEO}): returned as-is.</li>
     *   <li>Maps onto an existing doors geo owned by the exterior id: return that.</li>
     *   <li>Anything else falls back to {@link #DOORS_GEO}.</li>
     * </ol>
     *
     * <p>Memoised per normalized geo id.</p>
     */
    public static ResourceLocation doorsGeoFor(ResourceLocation hostGeo) {
        // The raw id is tried before normalizing so a variant id registered exactly as passed hits
        // at once; the normalized form is tried next so "geo/...geo.json" spellings of the same
        // variant also hit.
        ResourceLocation synthetic = SYNTHETIC_DOORS.get(hostGeo);
        if (synthetic != null) return synthetic;
        ResourceLocation normalized = normalizeGeoId(hostGeo);
        synthetic = SYNTHETIC_DOORS.get(normalized);
        if (synthetic != null) return synthetic;
        // computeIfAbsent stores the answer, including a DOORS_GEO fallback, so a doors geo that
        // appears in a pack later is only picked up after invalidateCaches empties the map.
        return DOORS_GEO_FOR.computeIfAbsent(normalized, TardisDoorsGeoComposer::resolveDoorsGeoFor);
    }

    private static ResourceLocation resolveDoorsGeoFor(ResourceLocation hostGeo) {
        // A request that already names a doors geo maps to itself, e.g. "exteriors/box_doors" or
        // "shared/doors" are returned unchanged rather than being looked up again as hosts.
        if (hostGeo.getPath().endsWith(DOORS_GEO_SUFFIX) || hostGeo.getPath().endsWith("/doors") || hostGeo.equals(DOORS_GEO)) {
            return hostGeo.equals(DOORS_GEO) ? DOORS_GEO : hostGeo;
        }
        // The exterior's own doors id is used only when its JSON actually reads; otherwise the
        // shared template stands in.
        ResourceLocation exteriorId = TardisExteriorAssets.stripToExteriorId(hostGeo);
        ResourceLocation candidate = TardisExteriorAssets.doorsGeoId(exteriorId);
        JsonObject custom = readGeoJsonDirect(candidate);
        return custom != null ? candidate : DOORS_GEO;
    }

    /**
     * Strips a leading "geo/" and a trailing ".geo.json" and keeps the namespace, e.g.
     * "mymod:geo/exteriors/box.geo.json" becomes "mymod:exteriors/box". When nothing is stripped,
     * the same instance is returned, so cache keys for both spellings end up equal.
     */
    public static ResourceLocation normalizeGeoId(ResourceLocation geo) {
        String path = geo.getPath();
        if (path.startsWith("geo/")) path = path.substring("geo/".length());
        if (path.endsWith(".geo.json")) path = path.substring(0, path.length() - ".geo.json".length());
        return path.equals(geo.getPath()) ? geo : ResourceLocation.fromNamespaceAndPath(geo.getNamespace(), path);
    }

    // ---- Template metrics ----

    public record TemplateMetrics(double originX, double originY, double originZ,
                                  double width, double height, double depth) {}

    /**
     * Fallback metrics returned by computeMetrics when the template cannot be read or has no cube
     * under a door-named bone.
     */
    private static final TemplateMetrics DEFAULT_METRICS = new TemplateMetrics(
            0, 1.0, -7.0,
            24, 44, 0.1);

    /**
     * Keyed by the doors template id exactly as passed; callers pass ids from doorsGeoFor, so the
     * keys are already normalized.
     */
    private static final Map<ResourceLocation, TemplateMetrics> METRICS_CACHE =
            new ConcurrentHashMap<>();

    /** Metrics of the shared doors template. */
    public static TemplateMetrics templateMetrics() {
        return metricsOf(DOORS_GEO);
    }

    /**
     * Cached bounding metrics of a doors-only template's door bones, used to map the template onto a host's door
     * placeholder. Falls back to default metrics when the template is missing or has no door cubes.
     */
    public static TemplateMetrics metricsOf(ResourceLocation doorsGeo) {
        // The computed metrics, defaults included, stay cached until invalidateCaches runs.
        return METRICS_CACHE.computeIfAbsent(doorsGeo, TardisDoorsGeoComposer::computeMetrics);
    }

    private static TemplateMetrics computeMetrics(ResourceLocation doorsGeo) {
        // An unreadable template gives the defaults rather than null, so parseMount and the
        // variant builders always get usable sizes.
        JsonObject root = readGeoJsonDirect(doorsGeo);
        if (root == null) return DEFAULT_METRICS;
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (var e : readBones(root).entrySet()) {
            // Only bones whose lower-cased name contains "door" widen the box (this includes
            // "doors", "door_left" and "door_right"), so a template's portal or other bones do not
            // change the door scale.
            if (!e.getKey().toLowerCase().contains("door")) continue;
            JsonArray cubes = e.getValue().getAsJsonArray("cubes");
            if (cubes == null) continue;
            for (JsonElement cEl : cubes) {
                JsonObject cube = cEl.getAsJsonObject();
                // jsonArr3 returns zeros for a missing or short array, so a cube without origin or
                // size adds the point (0,0,0) to the box.
                double[] o = jsonArr3(cube.getAsJsonArray("origin"));
                double[] s = jsonArr3(cube.getAsJsonArray("size"));
                minX = Math.min(minX, o[0]); maxX = Math.max(maxX, o[0] + s[0]);
                minY = Math.min(minY, o[1]); maxY = Math.max(maxY, o[1] + s[1]);
                minZ = Math.min(minZ, o[2]); maxZ = Math.max(maxZ, o[2] + s[2]);
            }
        }
        // Still infinite means no door cube was seen, so the defaults apply. Otherwise, e.g. cubes
        // spanning x -12..12, y 0..32, z -1..1 give origin (0,0,0), width 24, height 32 and depth
        // 2.
        if (minX == Double.POSITIVE_INFINITY) return DEFAULT_METRICS;
        // Origin is the footprint's bottom centre: X/Z at the bbox centre, Y at the floor.
        return new TemplateMetrics((minX + maxX) / 2, minY, (minZ + maxZ) / 2, maxX - minX, maxY - minY, maxZ - minZ);
    }

    /**
     * Door mount: maps template points {@code p} to {@code anchor + scale * (p - origin)}, then rotates about the
     * anchor. Anchor, scale and rotation come from the host's {@code doors} locator and its placeholder cube; the
     * origin is the doors template's reference point.
     */
    public record DoorsMount(
            // Bottom centre of the host's placeholder cube: the point the template origin maps onto.
            double anchorX, double anchorY, double anchorZ,
            // Per-axis scale = placeholder cube size / template size.
            double scaleX, double scaleY, double scaleZ,
            // Locator rotation (degrees) applied about (anchorX, anchorY, anchorZ).
            double rotX, double rotY, double rotZ,
            // Template reference point.
            double originX, double originY, double originZ) {

        /**
         * Exact zero comparison; a mount with no rotation lets rotateAroundAnchor and rotatedAabb
         * skip the trigonometry entirely.
         */
        boolean hasRotation() {
            return rotX != 0 || rotY != 0 || rotZ != 0;
        }

        /** Moves the template's depth reference from its centre to its min-Z face. */
        DoorsMount withFrontDepthAnchor(TemplateMetrics m) {
            // Only originZ changes: centre minus half depth is the template's min-Z face. With
            // originZ 0 and depth 2 it becomes -1, so transformPoint maps that front face, not the
            // middle, onto anchorZ, and the panel extends from the anchor by depth times scaleZ.
            return new DoorsMount(anchorX, anchorY, anchorZ,
                    scaleX, scaleY, scaleZ, rotX, rotY, rotZ,
                    originX, originY, m.originZ() - m.depth() / 2.0);
        }
    }

    /** Door panels transformed into internal model space for collision, with their hinge pivots. */
    public record ComposedDoors(
            List<TardisExteriorShapes.ModelBox> doorLeftCubes,
            List<TardisExteriorShapes.ModelBox> doorRightCubes,
            TardisExteriorShapes.Pivot doorLeftPivot,
            TardisExteriorShapes.Pivot doorRightPivot
    ) {}

    /** Scale and rotation of a host's doors mount. */
    public record MountTransform(double scaleX, double scaleY, double scaleZ,
                                 double rotX, double rotY, double rotZ) {
        /**
         * Exact comparisons against the identity values; no tolerance is applied.
         */
        boolean isIdentity() {
            return scaleX == 1.0 && scaleY == 1.0 && scaleZ == 1.0
                    && rotX == 0.0 && rotY == 0.0 && rotZ == 0.0;
        }
    }

    // ---- Composed bake for the world renderer ----

    private static final Map<ResourceLocation, software.bernie.geckolib.cache.object.BakedGeoModel> BAKE_CACHE =
            new ConcurrentHashMap<>();

    /** Door panel bones whose UVs are rescaled from the doors sheet onto the host sheet. */
    private static final Set<String> DOORS_ATLAS_BONE_NAMES = Set.of("door_left", "door_right");

    /**
     * Keyed by exterior id, so every host geo of the same exterior shares one entry; interior door
     * variants bypass it in shellGeos.
     */
    private static final Map<ResourceLocation, ShellGeos> SHELL_GEO_CACHE = new ConcurrentHashMap<>();

    /**
     * Pairs a shell body JSON with the doors template JSON used for grafting and UV rescaling;
     * doors may be null for an interior variant whose exterior shell could not load.
     */
    public record ShellGeos(JsonObject body, JsonObject doors, boolean repacked, int cubeCount) {}

    /** Runtime-synthesized interior door variants (see {@link #interiorVariantId}). */
    private static final Map<ResourceLocation, JsonObject> SYNTHETIC = new ConcurrentHashMap<>();
    /**
     * Keys have the form "interiorGeo|exteriorType|align" with align already clamped, so
     * out-of-range alignment requests collapse onto the same entry.
     */
    private static final Map<String, ResourceLocation> VARIANT_ID_CACHE = new ConcurrentHashMap<>();
    /**
     * Volatile so other threads read the latest count when they compare it against a value they
     * stored earlier.
     */
    private static volatile int reloadGeneration = 0;

    static {
        // Registers invalidateCaches as the TardisGeoResources reload callback, so every map in
        // this class is emptied through a single method.
        TardisGeoResources.onReload(TardisDoorsGeoComposer::invalidateCaches);
    }

    /** Increments on every cache invalidation. */
    public static int reloadGeneration() {
        return reloadGeneration;
    }

    public static void invalidateCaches() {
        // Every map is cleared first and the generation is bumped last, so a caller that sees the
        // new number also finds the caches emptied.
        BAKE_CACHE.clear();
        SYNTHETIC.clear();
        SYNTHETIC_DOORS.clear();
        VARIANT_ID_CACHE.clear();
        DOORS_GEO_FOR.clear();
        METRICS_CACHE.clear();
        SYNTHETIC_FRAME.clear();
        SYNTHETIC_FRAME_TEMPLATES.clear();
        SYNTHETIC_FRAME_DOORS.clear();
        FRAME_VARIANT_ID_CACHE.clear();
        FRAME_BAKE_CACHE.clear();
        SHELL_GEO_CACHE.clear();
        FRAME_SHELL_CACHE.clear();
        // Also asks TardisExteriorShapes to drop its bundles, keeping them in step with the geo
        // caches emptied above.
        TardisExteriorShapes.invalidateAllBundles();
        reloadGeneration++;
    }

    /** Portal-frame template geo of an exterior. */
    public record FrameShellGeos(JsonObject frame, boolean repacked, int cubeCount) {}

    /**
     * Keyed by exterior id; a null result from computeFrameShellGeos is not stored by
     * computeIfAbsent, so a missing frame is looked up again on each call.
     */
    private static final Map<ResourceLocation, FrameShellGeos> FRAME_SHELL_CACHE = new ConcurrentHashMap<>();

    public static FrameShellGeos frameShellGeosForExterior(TardisExteriorDef def) {
        // Uses def.geoId(), whereas shellGeosForExterior uses def.modelResource().
        return frameShellGeos(TardisExteriorAssets.stripToExteriorId(def.geoId()));
    }

    public static FrameShellGeos frameShellGeos(ResourceLocation exteriorOrHost) {
        // The id is normalized before stripping so "geo/" and ".geo.json" spellings reach the same
        // exterior id.
        ResourceLocation exteriorId = TardisExteriorAssets.stripToExteriorId(
                normalizeGeoId(exteriorOrHost));
        // A synthesized interior frame variant encodes its owning exterior in its path, e.g.
        // "interiors/portal_frame.mymod.exteriors.box.a2" decodes to "mymod:exteriors/box", and
        // that replaces the stripped id.
        if (isInteriorFrameVariant(exteriorOrHost)) {
            ResourceLocation owning = exteriorShellForInteriorVariant(exteriorOrHost);
            if (owning != null) exteriorId = owning;
        }
        return FRAME_SHELL_CACHE.computeIfAbsent(exteriorId, TardisDoorsGeoComposer::computeFrameShellGeos);
    }

    private static FrameShellGeos computeFrameShellGeos(ResourceLocation exteriorId) {
        // The exterior's own frame template wins; the shared FRAME_GEO is tried next, and null
        // results only when neither reads.
        ResourceLocation frameGeoId = TardisExteriorAssets.frameGeoId(exteriorId);
        JsonObject frame = readGeoJsonDirect(frameGeoId);
        if (frame == null) frame = readGeoJsonDirect(FRAME_GEO);
        if (frame == null) return null;
        return new FrameShellGeos(frame, false, 0);
    }

    public static ShellGeos shellGeosForExterior(TardisExteriorDef def) {
        // The model resource is normalized first so the interior-variant check and the exterior id
        // in shellGeos see the short form.
        ResourceLocation hostGeo = normalizeGeoId(def.modelResource());
        return shellGeos(hostGeo);
    }

    /** Shell body and doors template for a host; interior door variants pair their own body with the exterior's doors. */
    public static ShellGeos shellGeos(ResourceLocation hostGeo) {
        ResourceLocation norm = normalizeGeoId(hostGeo);
        // An interior door variant takes its body from its own (possibly synthesized) JSON but its
        // doors template from the exterior it was built for.
        if (isInteriorDoorVariant(norm)) {
            ResourceLocation exteriorShell = exteriorShellForInteriorVariant(norm);
            if (exteriorShell != null) {
                // Recursive lookup of the exterior's shell; only its doors JSON is used here, and
                // the combined result is built on every call rather than cached.
                ShellGeos exterior = shellGeos(exteriorShell);
                JsonObject host = loadGeoJson(norm);
                // Without the variant body there is nothing to compose, so null is returned; a
                // missing exterior doors JSON is tolerated and passed on as null.
                if (host == null) return null;
                return new ShellGeos(host, exterior != null ? exterior.doors() : null, false, 0);
            }
        }
        // For hosts other than interior door variants, the result is cached per exterior id, so
        // the first host geo requested for an exterior fixes the entry until the next reload.
        ResourceLocation exteriorId = TardisExteriorAssets.stripToExteriorId(norm);
        return SHELL_GEO_CACHE.computeIfAbsent(exteriorId,
                TardisDoorsGeoComposer::computeShellGeosForExterior);
    }

    private static ShellGeos computeShellGeosForExterior(ResourceLocation exteriorId) {
        // A missing shell body yields null, which computeIfAbsent does not store, so it is retried
        // on the next request.
        JsonObject body = readGeoJsonDirect(TardisExteriorAssets.shellGeoId(exteriorId));
        if (body == null) return null;
        ResourceLocation doorsGeoId = TardisExteriorAssets.doorsGeoId(exteriorId);
        JsonObject doors = readGeoJsonDirect(doorsGeoId);
        // Falls back to the shared doors template when the exterior ships none, so doors is null
        // only when both fail to read.
        if (doors == null) {
            doors = readGeoJsonDirect(DOORS_GEO);
        }
        return new ShellGeos(body, doors, false, 0);
    }

    /** Recovers the exterior id from a variant id {@code <path>.<ns>.<path with dots>[.a<steps>]}. */
    private static ResourceLocation exteriorShellForInteriorVariant(ResourceLocation variant) {
        String path = variant.getPath();
        // Everything up to the first dot is the interior geo path, so that path must contain no
        // dot; a plain id with no dot returns null.
        int dot = path.indexOf('.');
        if (dot < 0) return null;
        String suffix = path.substring(dot + 1);
        // Drops a trailing ".a<digits>" alignment suffix. alignIdx must be past the first
        // character and the tail must be all digits, so a path segment such as ".alpha" stays
        // intact.
        int alignIdx = suffix.lastIndexOf(".a");
        if (alignIdx > 0) {
            String tail = suffix.substring(alignIdx + 2);
            if (!tail.isEmpty() && tail.chars().allMatch(Character::isDigit)) {
                suffix = suffix.substring(0, alignIdx);
            }
        }
        // The first remaining dot ends the namespace; every later dot turns back into a slash,
        // e.g. "mymod.exteriors.box" becomes "mymod:exteriors/box".
        int nsDot = suffix.indexOf('.');
        if (nsDot < 0) return null;
        String ns = suffix.substring(0, nsDot);
        String rest = suffix.substring(nsDot + 1).replace('.', '/');
        return ResourceLocation.fromNamespaceAndPath(ns, rest);
    }

    // ---- Portal-frame composition ----------------------------------------

    /** Shared fallback portal-frame template. */
    public static final ResourceLocation FRAME_GEO =
            TardisMod.id("shared/portal_frame");

    /**
     * Path suffix of an exterior's own portal-frame geo, checked by resolveFrameGeoFor and
     * resolveGeoJson.
     */
    public static final String FRAME_GEO_SUFFIX = "_portal_frame";

    /** Portal-frame trim template for each synthesized interior frame variant (see {@link #interiorFrameVariantId}). */
    private static final Map<ResourceLocation, ResourceLocation> SYNTHETIC_FRAME_TEMPLATES =
            new ConcurrentHashMap<>();

    /**
     * Doors template recorded for each synthesized interior frame variant id; frameDoorsGeoFor
     * reads it first.
     */
    private static final Map<ResourceLocation, ResourceLocation> SYNTHETIC_FRAME_DOORS =
            new ConcurrentHashMap<>();

    /**
     * Synthesized interior portal-frame host JSON per variant id; loadFrameGeoJson serves it ahead
     * of any pack lookup.
     */
    private static final Map<ResourceLocation, JsonObject> SYNTHETIC_FRAME =
            new ConcurrentHashMap<>();

    /**
     * Keys carry a "frame|" prefix and the clamped alignment, so each interior frame geo, exterior
     * and alignment triple maps to one id.
     */
    private static final Map<String, ResourceLocation> FRAME_VARIANT_ID_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Baked frame models keyed by normalized host geo; filled by bakeComposedFrame.
     */
    private static final Map<ResourceLocation, software.bernie.geckolib.cache.object.BakedGeoModel> FRAME_BAKE_CACHE =
            new ConcurrentHashMap<>();

    /** Host geo used when a requested geo cannot be found in any pack. */
    private static final ResourceLocation DEFAULT_HOST_GEO = TardisMod.id("exteriors/factory");

    /** Which portal-frame template dresses a given door host. */
    public static ResourceLocation frameGeoFor(ResourceLocation hostGeo) {
        // Unlike doorsGeoFor, the pack fallback here is not memoised, so each miss reads the
        // candidate JSON again.
        ResourceLocation synthetic = SYNTHETIC_FRAME_TEMPLATES.get(hostGeo);
        if (synthetic != null) return synthetic;
        ResourceLocation normalized = normalizeGeoId(hostGeo);
        synthetic = SYNTHETIC_FRAME_TEMPLATES.get(normalized);
        if (synthetic != null) return synthetic;
        return resolveFrameGeoFor(normalized);
    }

    private static ResourceLocation resolveFrameGeoFor(ResourceLocation hostGeo) {
        // Ids already naming a frame template, e.g. "exteriors/box_portal_frame", resolve to
        // themselves.
        if (hostGeo.getPath().endsWith(FRAME_GEO_SUFFIX) || hostGeo.getPath().endsWith("/portal_frame") || hostGeo.equals(FRAME_GEO)) {
            return hostGeo.equals(FRAME_GEO) ? FRAME_GEO : hostGeo;
        }
        ResourceLocation exteriorId = TardisExteriorAssets.stripToExteriorId(hostGeo);
        ResourceLocation candidate = TardisExteriorAssets.frameGeoId(exteriorId);
        return readGeoJsonDirect(candidate) != null ? candidate : FRAME_GEO;
    }

    private static ResourceLocation interiorDoorFrameTemplate(ResourceLocation exteriorType) {
        // A dedicated interior door frame template, if it reads, beats the exterior's ordinary
        // frame template.
        ResourceLocation dedicated = TardisExteriorAssets.interiorDoorFrameGeoId(exteriorType);
        return readGeoJsonDirect(dedicated) != null ? dedicated : frameGeoFor(exteriorType);
    }

    public static boolean isInteriorFrameVariant(ResourceLocation geo) {
        if (geo == null) return false;
        // The plain "interiors/portal_frame" host counts as well as any id registered in
        // SYNTHETIC_FRAME or shaped like a variant.
        return SYNTHETIC_FRAME.containsKey(geo)
                || geo.getPath().equals("interiors/portal_frame")
                || geo.getPath().startsWith("interiors/portal_frame.");
    }

    public static ResourceLocation interiorFrameVariantId(ResourceLocation interiorFrameGeo,
                                                          ResourceLocation exteriorType) {
        // Alignment 0 yields an id with no ".a" suffix.
        return interiorFrameVariantId(interiorFrameGeo, exteriorType, 0);
    }

    public static ResourceLocation interiorFrameVariantId(ResourceLocation interiorFrameGeo,
                                                          ResourceLocation exteriorType,
                                                          int alignSteps) {
        // Clamping first means the cache key, the id suffix and the lateral shift all use the same
        // in-range step count.
        int align = TardisDoorAlignment.clamp(alignSteps);
        String key = "frame|" + interiorFrameGeo + "|" + exteriorType + "|" + align;
        ResourceLocation cached = FRAME_VARIANT_ID_CACHE.get(key);
        if (cached != null) return cached;
        // Without a doors mount on the exterior, an identity transform is used, so the placeholder
        // takes the template's own size and faces half a turn from its unrotated pose.
        MountTransform t = mountTransformOf(exteriorType);
        if (t == null) t = new MountTransform(1, 1, 1, 0, 0, 0);
        ResourceLocation exteriorDoorsGeo = doorsGeoFor(exteriorType);
        ResourceLocation trimGeo = interiorDoorFrameTemplate(exteriorType);
        // E.g. frame path "interiors/portal_frame", exterior "mymod:exteriors/box" and align 2
        // give "interiors/portal_frame.mymod.exteriors.box.a2" in the mod namespace, which
        // exteriorShellForInteriorVariant and exteriorTypeFromFrameVariant decode back.
        String alignSuffix = align == 0 ? "" : ".a" + align;
        ResourceLocation id = TardisMod.id(interiorFrameGeo.getPath()
                + "." + exteriorType.getNamespace()
                + "." + exteriorType.getPath().replace('/', '.')
                + alignSuffix);
        // Both template maps are written on every call, so frameGeoFor and frameDoorsGeoFor can
        // resolve the id before and regardless of the build below.
        SYNTHETIC_FRAME_TEMPLATES.put(id, trimGeo);
        SYNTHETIC_FRAME_DOORS.put(id, exteriorDoorsGeo);
        // The JSON is built only once per id; putIfAbsent keeps whichever copy landed first when
        // two threads build the same variant together.
        if (!SYNTHETIC_FRAME.containsKey(id)) {
            JsonObject built = buildInteriorFrameVariant(interiorFrameGeo, t, exteriorDoorsGeo, trimGeo, align);
            // If the frame geo cannot be loaded, the original geo id is returned and the key is
            // left uncached, so the next call tries again.
            if (built == null) return interiorFrameGeo;
            SYNTHETIC_FRAME.putIfAbsent(id, built);
        }
        FRAME_VARIANT_ID_CACHE.put(key, id);
        return id;
    }

    private static JsonObject buildInteriorFrameVariant(ResourceLocation interiorFrameGeo,
                                                        MountTransform t,
                                                        ResourceLocation exteriorDoorsGeo,
                                                        ResourceLocation exteriorFrameGeo,
                                                        int alignSteps) {
        // loadGeoJson may hand back a cached synthetic or pack object, so the deep copy keeps the
        // edits below from leaking into it.
        JsonObject root = loadGeoJson(interiorFrameGeo);
        if (root == null) return null;
        root = root.deepCopy();
        Map<String, JsonObject> bones = readBones(root);
        JsonObject doors = bones.get("doors");
        // A host without a doors locator is returned as an unmodified copy with nothing to resize.
        if (doors == null) return root;
        // Adopt the exterior frame's texture sheet dimensions so the frame trim samples its sheet.
        JsonObject trimJson = readGeoJsonDirect(exteriorFrameGeo);
        // The texture size comes from the trim template the variant will draw; an unreadable trim
        // gives 0,0, which triggers the fallback below.
        double[] frameTex = trimJson != null ? textureDims(trimJson) : new double[]{0, 0};
        // Fallback order: the exterior's frame shell (own frame or FRAME_GEO), else a general
        // loadGeoJson of the trim id.
        if (frameTex[0] <= 0 || frameTex[1] <= 0) {
            FrameShellGeos frameShell = frameShellGeos(TardisExteriorAssets.stripToExteriorId(exteriorFrameGeo));
            frameTex = frameShell != null ? textureDims(frameShell.frame()) : textureDims(loadGeoJson(exteriorFrameGeo));
        }
        // The description is overwritten only when both dimensions are positive, leaving the
        // host's own sheet size otherwise.
        if (frameTex[0] > 0 && frameTex[1] > 0) {
            JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
            if (geometries != null && !geometries.isEmpty()) {
                JsonObject desc = geometries.get(0).getAsJsonObject().getAsJsonObject("description");
                if (desc != null) {
                    desc.addProperty("texture_width", frameTex[0]);
                    desc.addProperty("texture_height", frameTex[1]);
                }
            }
        }
        // Since the mount scale is placeholder size over template size, multiplying back gives the
        // exterior's placeholder size, e.g. template width 24 and scaleX 1.25 give newW 30.
        TemplateMetrics m = metricsOf(exteriorDoorsGeo);
        double newW = t.scaleX() * m.width();
        double newH = t.scaleY() * m.height();
        double newD = t.scaleZ() * m.depth();
        // Centred placeholder cube, shifted sideways by the door alignment steps.
        double lateralShift = TardisDoorAlignment.lateralShiftGeoUnits(alignSteps);
        double depthNudge = interiorDoorDepthNudge();
        double anchorZ = TardisDoorsGeoComposer.INTERIOR_ANCHOR_Z + depthNudge;
        JsonObject cube = new JsonObject();
        // Origin is the min corner: X centred and shifted, Y at the floor, Z centred on the nudged
        // anchor. E.g. newW 30, newD 2, no shift and no nudge give origin (-15, 0, 6.5).
        cube.add("origin", vec3(INTERIOR_ANCHOR_X - newW / 2 + lateralShift, INTERIOR_ANCHOR_Y,
                anchorZ - newD / 2));
        cube.add("size", vec3(newW, newH, newD));
        JsonArray cubes = new JsonArray();
        cubes.add(cube);
        doors.add("cubes", cubes);
        // The exterior's locator rotation is copied with 180 degrees added about Y, turning the
        // grafted trim half a turn relative to the exterior mounting.
        doors.add("rotation", vec3(t.rotX(), t.rotY() + 180, t.rotZ()));
        return root;
    }

    /** Which doors-only template supplies the doors-panel bones grafted into a portal-frame host. */
    public static ResourceLocation frameDoorsGeoFor(ResourceLocation hostGeo) {
        // Registered variant ids answer first, raw and then normalized; otherwise a variant-shaped
        // id is decoded to its exterior, and any other id gets the shared doors template.
        ResourceLocation synthetic = SYNTHETIC_FRAME_DOORS.get(hostGeo);
        if (synthetic != null) return synthetic;
        synthetic = SYNTHETIC_FRAME_DOORS.get(normalizeGeoId(hostGeo));
        if (synthetic != null) return synthetic;
        ResourceLocation exterior = exteriorTypeFromFrameVariant(hostGeo);
        return exterior != null ? doorsGeoFor(exterior) : DOORS_GEO;
    }

    /**
     * Recovers the owning exterior type from an interior portal-frame variant id
     * ({@code interiors/portal_frame.<ns>.<path with dots>[.a<steps>]}). Null for any other id.
     */
    @Nullable
    private static ResourceLocation exteriorTypeFromFrameVariant(ResourceLocation hostGeo) {
        String path = normalizeGeoId(hostGeo).getPath();
        // Only ids under "interiors/portal_frame." are decoded; the plain frame host and every
        // other id return null.
        if (!path.startsWith("interiors/portal_frame.")) return null;
        String suffix = path.substring("interiors/portal_frame.".length());
        // Same alignment-suffix and namespace decoding as exteriorShellForInteriorVariant, applied
        // after the fixed prefix.
        int alignIdx = suffix.lastIndexOf(".a");
        if (alignIdx > 0) {
            String tail = suffix.substring(alignIdx + 2);
            if (!tail.isEmpty() && tail.chars().allMatch(Character::isDigit)) {
                suffix = suffix.substring(0, alignIdx);
            }
        }
        int dot = suffix.indexOf('.');
        if (dot < 0) return null;
        String ns = suffix.substring(0, dot);
        String rest = suffix.substring(dot + 1).replace('.', '/');
        return ResourceLocation.fromNamespaceAndPath(ns, rest);
    }

    /** Bake a host portal-frame geo into a render-ready model (cached). */
    public static software.bernie.geckolib.cache.object.BakedGeoModel bakeComposedFrame(ResourceLocation hostGeo) {
        // computeIfAbsent records nothing when doBakeFrame throws, so a failed bake is attempted
        // again on the next request.
        return FRAME_BAKE_CACHE.computeIfAbsent(normalizeGeoId(hostGeo), TardisDoorsGeoComposer::doBakeFrame);
    }

    private static software.bernie.geckolib.cache.object.BakedGeoModel doBakeFrame(ResourceLocation hostGeo) {
        ResourceLocation geo = normalizeGeoId(hostGeo);
        try {
            JsonObject merged = composeFrameMergedJson(geo);
            // The merged JSON goes through TardisBoxUvExpander.expandAll before GeckoLib's own
            // GSON parses it into a raw Model and bakes it.
            TardisBoxUvExpander.expandAll(merged);
            software.bernie.geckolib.loading.json.raw.Model model =
                    software.bernie.geckolib.loading.json.typeadapter.KeyFramesAdapter.GEO_GSON
                            .fromJson(merged, software.bernie.geckolib.loading.json.raw.Model.class);
            return software.bernie.geckolib.loading.object.BakedModelFactory
                    .getForNamespace(geo.getNamespace())
                    .constructGeoModel(software.bernie.geckolib.loading.object.GeometryTree.fromModel(model));
        } catch (Throwable t) {
            // Logs both the normalized and the requested id, then rethrows so the caller and
            // computeIfAbsent see the failure.
            TardisMod.LOGGER.error("Failed to bake composed portal-frame geo {} (requested as {}): {}",
                    geo, hostGeo, t.toString(), t);
            throw t;
        }
    }

    /** Host-frame merged JSON: frame template bones grafted under the host's doors locator and placed by its mount. */
    public static JsonObject composeFrameMergedJson(ResourceLocation hostGeo) {
        // Interior frame variants replace the stripped id with the exterior encoded in their path,
        // as in frameShellGeos.
        ResourceLocation exteriorId = TardisExteriorAssets.stripToExteriorId(normalizeGeoId(hostGeo));
        if (isInteriorFrameVariant(hostGeo)) {
            ResourceLocation owning = exteriorShellForInteriorVariant(hostGeo);
            if (owning != null) exteriorId = owning;
        }
        FrameShellGeos frameShell = frameShellGeos(exteriorId);
        if (frameShell == null || frameShell.frame() == null) {
            throw new IllegalStateException("Missing portal-frame template geo for: "
                    + exteriorId);
        }
        // The doors template is only used here for its metrics, which set the mount scale that
        // places the trim.
        ResourceLocation doorsGeo = frameDoorsGeoFor(hostGeo);
        // Synthesized frame variants are served from SYNTHETIC_FRAME before any pack lookup.
        JsonObject hostRoot = loadFrameGeoJson(hostGeo);
        JsonObject frameRoot = frameShell.frame();
        // Interior frame variants prefer their dedicated interior door frame template.
        if (isInteriorFrameVariant(hostGeo)) {
            // The trim recorded when the variant was created wins; otherwise the
            // dedicated-or-fallback choice is made again from the exterior.
            ResourceLocation trimId = SYNTHETIC_FRAME_TEMPLATES.get(normalizeGeoId(hostGeo));
            if (trimId == null) trimId = interiorDoorFrameTemplate(exteriorId);
            JsonObject dedicated = readGeoJsonDirect(trimId);
            if (dedicated != null) frameRoot = dedicated;
        }
        if (hostRoot == null) {
            throw new IllegalStateException("Missing portal-frame host geo: " + hostGeo);
        }
        // The host JSON may be cached or synthetic, so it is copied before bones are added and the
        // locator is rewritten.
        JsonObject merged = hostRoot.deepCopy();
        JsonArray hostBoneArr = firstGeometryBones(merged);
        Map<String, JsonObject> hostBones = indexBones(hostBoneArr);
        // Without a doors locator, parseMount gives null and the host is returned with nothing
        // grafted.
        TemplateMetrics tm = metricsOf(doorsGeo);
        DoorsMount mount = parseMount(hostBones, tm);
        if (mount == null) return merged;
        // Interior variants keep the centre depth anchor; others anchor at the template's front face.
        DoorsMount doorMount = isInteriorFrameVariant(hostGeo) ? mount : mount.withFrontDepthAnchor(tm);
        // Empty the doors locator's placeholder cube and pivot it at the mount anchor.
        JsonObject doorsLocator = hostBones.get("doors");
        // Emptying the locator's cubes hides the placeholder, and pivoting it at the anchor makes
        // the locator's rotation turn the grafted bones about that point; withFrontDepthAnchor
        // leaves the anchor untouched, so mount and doorMount agree here.
        if (doorsLocator != null) {
            doorsLocator.add("cubes", new JsonArray());
            doorsLocator.add("pivot", vec3(mount.anchorX(), mount.anchorY(), mount.anchorZ()));
        }
        Map<String, JsonObject> templateBones = readBones(frameRoot);
        // Interior variants render on the frame's own sheet; others rescale frame UVs onto the host sheet.
        boolean ownSheet = isInteriorFrameVariant(hostGeo);
        // Outside interior variants, UVs scale by host sheet over frame sheet, e.g. a 128-wide
        // host and a 64-wide frame give uScale 2; a non-positive size on either side leaves a
        // factor of 1.
        double[] targetTex = textureDims(merged);
        double[] frameTex = textureDims(frameRoot);
        double uScale = !ownSheet && !(targetTex[0] <= 0) && !(frameTex[0] <= 0) ? targetTex[0] / frameTex[0] : 1.0;
        double vScale = !ownSheet && !(targetTex[1] <= 0) && !(frameTex[1] <= 0) ? targetTex[1] / frameTex[1] : 1.0;
        for (var entry : templateBones.entrySet()) {
            String boneName = entry.getKey();
            // Every bone but root is re-parented to "doors", so any nesting inside the template is
            // flattened under the locator.
            if ("root".equals(boneName)) continue;
            // With ownSheet, the authored box UVs are expanded in place and left unscaled, since
            // the variant draws on the frame's own sheet.
            hostBoneArr.add(transformBoneJson(entry.getValue(), doorMount, "doors", false, uScale, vScale, ownSheet));
        }
        // The merged description takes the frame sheet's size so the unscaled frame UVs sample the
        // right texture coordinates.
        if (ownSheet && frameTex[0] > 0 && frameTex[1] > 0) {
            setTextureDims(merged, frameTex[0], frameTex[1]);
        }
        return merged;
    }

    private static JsonObject loadFrameGeoJson(ResourceLocation geo) {
        // Synthesized frame variants live only in SYNTHETIC_FRAME, which the general loadGeoJson
        // does not consult.
        JsonObject synthetic = SYNTHETIC_FRAME.get(geo);
        if (synthetic != null) return synthetic;
        return loadGeoJson(geo);
    }

    /** Bake a host geo with its doors template grafted in (cached). */
    public static BakedGeoModel bakeComposed(ResourceLocation hostGeo) {
        // Keyed by normalized id; a throwing doBake leaves no entry, so the bake is retried later.
        return BAKE_CACHE.computeIfAbsent(normalizeGeoId(hostGeo), TardisDoorsGeoComposer::doBake);
    }

    private static BakedGeoModel doBake(ResourceLocation hostGeo) {
        ResourceLocation geo = normalizeGeoId(hostGeo);
        try {
            // Order matters: box UVs are expanded into per-face uv and uv_size before the door UVs
            // are rescaled, because scaleCubeUv only scales the start pair of a box-form uv and
            // would leave its implied size unscaled.
            JsonObject merged = composeMergedJson(geo);
            TardisBoxUvExpander.expandAll(merged);
            alignDoorUvsToShellSheet(geo, merged);
            Model model = KeyFramesAdapter.GEO_GSON.fromJson(merged, Model.class);
            return BakedModelFactory.getForNamespace(geo.getNamespace())
                    .constructGeoModel(GeometryTree.fromModel(model));
        } catch (Throwable t) {
            // Logs the normalized and requested ids and rethrows, so the failure reaches the
            // caller.
            TardisMod.LOGGER.error("Failed to bake composed geo {} (requested as {}): {}",
                    geo, hostGeo, t.toString(), t);
            throw t;
        }
    }

    /** Body collision solids plus transformed door panels for a host geo; empty when the host or doors are missing. */
    public static ComposedGeometry composeForCollision(ResourceLocation hostGeo) {
        // Collision uses the same ShellGeos as rendering, so interior variants pair their own body
        // with their exterior's doors.
        ShellGeos shell = shellGeos(hostGeo);
        if (shell == null) return ComposedGeometry.empty();
        // Interior variants resolve through SYNTHETIC_DOORS to the exterior doors template, so the
        // metrics match the panels being placed.
        ResourceLocation doorsGeo = doorsGeoFor(hostGeo);
        JsonObject hostRoot = shell.body();
        JsonObject doorsRoot = shell.doors();
        if (hostRoot == null || doorsRoot == null) return ComposedGeometry.empty();
        Map<String, JsonObject> hostBones = readBones(hostRoot);
        TemplateMetrics tm = metricsOf(doorsGeo);
        DoorsMount mount = parseMount(hostBones, tm);
        // A host without a doors locator gives no body and no doors at all, not merely no doors.
        if (mount == null) return ComposedGeometry.empty();
        Map<String, JsonObject> templateBones = readBones(doorsRoot);
        // Body solids come from the host's own bones before any graft, skipping door, portal and
        // interior-space bones.
        List<OrientedCubeBaker.CollisionSolid> body = collectBodyCubes(hostBones);
        boolean interiorDoorHost = isInteriorDoorVariant(hostGeo);
        // Exterior hosts anchor the panels' front face at the locator; interior variants keep the
        // centre-depth anchor that their synthesized placeholder was built around.
        DoorsMount doorMount = interiorDoorHost ? mount : mount.withFrontDepthAnchor(tm);
        if (interiorDoorHost) {
            // Interior variants also collide with their frame trim, placed by the same mount as
            // the panels.
            body = interiorFrameBody(hostGeo, doorMount, body);
        }
        // Exterior hosts hinge on the min-Z face, matching the front-depth anchor; interior hosts
        // hinge at mid-depth.
        ComposedDoors doors = transformDoors(templateBones, doorMount, !interiorDoorHost);
        return new ComposedGeometry(body, doors);
    }

    public record ComposedGeometry(List<OrientedCubeBaker.CollisionSolid> body, ComposedDoors doors) {
        /**
         * Empty body and panel lists with null pivots, returned when a host, doors template or
         * mount is missing.
         */
        static ComposedGeometry empty() {
            return new ComposedGeometry(List.of(), new ComposedDoors(List.of(), List.of(), null, null));
        }
    }

    /** Host merged JSON: doors template panels grafted under the host's doors locator and placed by its mount. */
    public static JsonObject composeMergedJson(ResourceLocation hostGeo) {
        // Unlike composeForCollision, missing inputs throw here so doBake logs the failure and
        // leaves the bake cache empty.
        ShellGeos shell = shellGeos(hostGeo);
        if (shell == null) {
            throw new IllegalStateException("Missing host geo: " + hostGeo);
        }
        JsonObject hostRoot = shell.body();
        JsonObject doorsRoot = shell.doors();
        if (doorsRoot == null) {
            throw new IllegalStateException("Missing doors geo for: " + hostGeo);
        }
        // The shell body is a cached object shared with collision lookups, so it is deep-copied
        // before the graft mutates it.
        JsonObject merged = hostRoot.deepCopy();
        JsonArray hostBoneArr = firstGeometryBones(merged);
        Map<String, JsonObject> hostBones = indexBones(hostBoneArr);
        // Template metrics of the host's doors template set the per-axis scale in parseMount.
        TemplateMetrics tm = metricsOf(doorsGeoFor(hostGeo));
        DoorsMount mount = parseMount(hostBones, tm);
        if (mount == null) return merged;
        boolean interiorDoorHost = isInteriorDoorVariant(hostGeo);
        DoorsMount doorMount = interiorDoorHost ? mount : mount.withFrontDepthAnchor(tm);
        // Exterior panels hinge on the min-Z face, which the front-depth anchor puts on the
        // locator; interior panels hinge at mid-depth.
        boolean wallEdgeHinge = !interiorDoorHost;
        JsonObject doorsLocator = hostBones.get("doors");
        if (doorsLocator != null) {
            // Clearing the placeholder cube keeps it from rendering; the pivot at the anchor is
            // the point about which the locator's rotation turns the grafted panels.
            doorsLocator.add("cubes", new JsonArray());
            doorsLocator.add("pivot", vec3(mount.anchorX(), mount.anchorY(), mount.anchorZ()));
        }
        boolean mirrorInterior = false;
        Map<String, JsonObject> templateBones = readBones(doorsRoot);
        double uScale = 1.0;
        double vScale = 1.0;
        // Only these three bones are grafted, in this order; any other template bone is ignored,
        // unlike frame composition, which takes every non-root bone.
        for (String boneName : List.of("door_left", "door_right", "portal")) {
            JsonObject src = templateBones.get(boneName);
            if (src == null) continue;
            // A host's own portal takes precedence over the template's.
            if (boneName.equals("portal") && hostBones.containsKey("portal")) continue;
            boolean mirrorUv = mirrorInterior && (boneName.equals("door_left") || boneName.equals("door_right"));
            // Door leaves pivot on their outer hinge edge.
            JsonObject prepared = src;
            // The hinge is computed in template space and written into a copy, so
            // transformBoneJson maps it with the cubes and the template stays untouched. E.g. a
            // left leaf spanning x -12..0, y 0..44, z -1..1 with a wall-edge hinge pivots at (-12,
            // 0, -1).
            if (boneName.equals("door_left") || boneName.equals("door_right")) {
                double[] hinge = autoHingePivot(src, boneName.equals("door_left"), wallEdgeHinge);
                if (hinge != null) {
                    prepared = src.deepCopy();
                    prepared.add("pivot", vec3(hinge[0], hinge[1], hinge[2]));
                }
            }
            // UV factors stay 1 here; doBake rescales the panel UVs onto the host sheet afterwards
            // in alignDoorUvsToShellSheet.
            hostBoneArr.add(transformBoneJson(prepared, doorMount, "doors", mirrorUv, uScale, vScale, false));
        }
        return merged;
    }

    /**
     * Rescales the grafted door panels' UV rectangles from the doors sheet to the host sheet.
     * Geometry size/origin stays authored; only UV rectangles scale.
     */
    private static void alignDoorUvsToShellSheet(ResourceLocation hostGeo, JsonObject merged) {
        // Looks up the same ShellGeos that composeMergedJson used, to read the doors sheet size.
        ShellGeos shell = shellGeos(normalizeGeoId(hostGeo));
        if (shell == null || shell.doors() == null) return;
        double[] hostSheet = textureDims(merged);
        double[] doorSheet = textureDims(shell.doors());
        HashSet<String> bones = new HashSet<>(DOORS_ATLAS_BONE_NAMES);
        // The portal's UVs are rescaled only when the template supplied it, matching the rule in
        // composeMergedJson that keeps a host's own portal instead.
        if (hasBone(shell.doors(), "portal") && !hasBone(shell.body(), "portal")) bones.add("portal");
        alignDoorUvsToHostSheet(merged, bones, hostSheet, doorSheet);
    }

    static void alignDoorUvsToHostSheet(JsonObject merged, java.util.Set<String> doorBones,
                                        double[] hostSheet, double[] doorSheet) {
        // A non-positive sheet size on either side leaves the UVs as authored.
        if (hostSheet[0] <= 0 || hostSheet[1] <= 0 || doorSheet[0] <= 0 || doorSheet[1] <= 0) return;
        // Factors are host size over doors size per axis, e.g. a 256×256 host and a 64×64 doors
        // sheet scale every door UV by 4.
        scaleCubeUvsOnNamedBones(merged, doorBones,
                hostSheet[0] / doorSheet[0], hostSheet[1] / doorSheet[1]);
    }

    /**
     * Scans only the first geometry's bone array; a null root counts as having no bones.
     */
    private static boolean hasBone(@Nullable JsonObject root, String name) {
        if (root == null) return false;
        for (JsonElement bEl : firstGeometryBones(root)) {
            if (bEl.isJsonObject() && name.equals(boneName(bEl.getAsJsonObject()))) return true;
        }
        return false;
    }

    private static String boneName(JsonObject bone) {
        // An unnamed bone gets the empty string, so it matches no real bone name.
        return bone.has("name") ? bone.get("name").getAsString() : "";
    }

    /**
     * Scales cube {@code uv} values on the named bones. Topology is untouched;
     * {@code uv_size} keeps its sign, so mirrored faces survive.
     */
    static void scaleCubeUvsOnNamedBones(JsonObject merged, java.util.Set<String> boneNames,
                                         double uScale, double vScale) {
        // Factors of exactly 1 would change nothing, so the walk is skipped.
        if (uScale == 1.0 && vScale == 1.0) return;
        for (JsonElement bEl : firstGeometryBones(merged)) {
            if (!bEl.isJsonObject()) continue;
            JsonObject bone = bEl.getAsJsonObject();
            // Bones are matched by name in the merged array, so the grafted copies are the ones
            // edited.
            if (!boneNames.contains(boneName(bone))) continue;
            JsonArray cubes = bone.getAsJsonArray("cubes");
            if (cubes == null) continue;
            for (JsonElement cEl : cubes) {
                if (cEl.isJsonObject()) scaleCubeUv(cEl.getAsJsonObject(), uScale, vScale);
            }
        }
    }

    /** [texture_width, texture_height] from the geo description block, or 0,0 when missing. */
    static double[] geoTextureDims(JsonObject merged) { return textureDims(merged); }

    /**
     * Writes only into the first geometry's description and does nothing when that block is
     * absent.
     */
    private static void setTextureDims(JsonObject root, double width, double height) {
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        if (geometries == null || geometries.isEmpty()) return;
        JsonObject desc = geometries.get(0).getAsJsonObject().getAsJsonObject("description");
        if (desc == null) return;
        desc.addProperty("texture_width", width);
        desc.addProperty("texture_height", height);
    }

    /** Reads [texture_width, texture_height] off a geo JSON's description block, or 0,0 when missing. */
    private static double[] textureDims(JsonObject root) {
        // Missing width or height reads as 0, which every caller treats as "unknown" and skips
        // scaling.
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        if (geometries == null || geometries.isEmpty()) return new double[]{0, 0};
        JsonObject desc = geometries.get(0).getAsJsonObject().getAsJsonObject("description");
        if (desc == null) return new double[]{0, 0};
        double w = desc.has("texture_width") ? desc.get("texture_width").getAsDouble() : 0;
        double h = desc.has("texture_height") ? desc.get("texture_height").getAsDouble() : 0;
        return new double[]{w, h};
    }

    /**
     * A box-form uv array has only its start pair scaled; a per-face uv object has each face's uv
     * and uv_size scaled. Both factors are ratios of positive sheet sizes, so uv_size keeps its
     * sign and mirrored faces stay mirrored.
     */
    private static void scaleCubeUv(JsonObject cube, double uScale, double vScale) {
        if (uScale == 1.0 && vScale == 1.0) return;
        if (!cube.has("uv")) return;
        JsonElement uvEl = cube.get("uv");
        if (uvEl.isJsonArray()) {
            scaleUvPair(uvEl.getAsJsonArray(), uScale, vScale);
        } else if (uvEl.isJsonObject()) {
            for (var face : uvEl.getAsJsonObject().entrySet()) {
                if (!face.getValue().isJsonObject()) continue;
                JsonObject f = face.getValue().getAsJsonObject();
                scaleUvPair(f.getAsJsonArray("uv"), uScale, vScale);
                scaleUvPair(f.getAsJsonArray("uv_size"), uScale, vScale);
            }
        }
    }

    private static void scaleUvPair(JsonArray pair, double uScale, double vScale) {
        // A missing or short pair is left alone rather than failing.
        if (pair == null || pair.size() < 2) return;
        pair.set(0, new JsonPrimitive(pair.get(0).getAsDouble() * uScale));
        pair.set(1, new JsonPrimitive(pair.get(1).getAsDouble() * vScale));
    }

    /**
     * Returns a copy of the template bones with the door_left and door_right cube UVs swapped by index.
     * The originals are not mutated.
     */
    private static Map<String, JsonObject> swapPanelUvs(Map<String, JsonObject> templateBones) {
        // If either leaf is missing, the input map itself is returned; otherwise a new map holds
        // deep copies whose UVs come from the opposite leaf.
        JsonObject left = templateBones.get("door_left");
        JsonObject right = templateBones.get("door_right");
        if (left == null || right == null) return templateBones;
        JsonObject newLeft = left.deepCopy();
        JsonObject newRight = right.deepCopy();
        copyCubeUvsByIndex(right, newLeft);
        copyCubeUvsByIndex(left, newRight);
        Map<String, JsonObject> out = new HashMap<>(templateBones);
        out.put("door_left", newLeft);
        out.put("door_right", newRight);
        return out;
    }

    /** Copies each {@code src} cube's whole {@code uv} onto the {@code dst} cube of the same index (removing it when absent). */
    private static void copyCubeUvsByIndex(JsonObject src, JsonObject dst) {
        // Cubes are paired by index up to the shorter list; extra cubes on either side keep their
        // own UVs.
        JsonArray srcCubes = src.getAsJsonArray("cubes");
        JsonArray dstCubes = dst.getAsJsonArray("cubes");
        if (srcCubes == null || dstCubes == null) return;
        int n = Math.min(srcCubes.size(), dstCubes.size());
        for (int i = 0; i < n; i++) {
            JsonObject srcCube = srcCubes.get(i).getAsJsonObject();
            JsonObject dstCube = dstCubes.get(i).getAsJsonObject();
            if (srcCube.has("uv")) {
                dstCube.add("uv", srcCube.get("uv").deepCopy());
            } else {
                dstCube.remove("uv");
            }
        }
    }

    private static boolean isInteriorDoorHost(ResourceLocation geo) {
        return isInteriorDoorVariant(geo);
    }

    /**
     * True for an interior door host: {@code interiors/door}, an {@code interiors/door.<...>} variant id, or a
     * variant synthesized by {@link #buildInteriorVariant}.
     */
    public static boolean isInteriorDoorVariant(ResourceLocation geo) {
        if (geo == null) return false;
        // Any id registered in SYNTHETIC counts, plus the plain interior door host and ids shaped
        // like its variants.
        return SYNTHETIC.containsKey(geo)
                || geo.getPath().equals("interiors/door")
                || geo.getPath().startsWith("interiors/door.");
    }

    /** Transform one bone's cubes + pivot into the host frame under {@code mount}, then re-parent to {@code newParent}. */
    private static JsonObject transformBoneJson(JsonObject src, DoorsMount mount, String newParent, boolean mirrorUv,
                                                double uScale, double vScale, boolean keepAuthoredBoxUv) {
        // Works on a deep copy and replaces the parent, so the template object is never changed.
        // Rotation is not baked in here: the pivot and cubes are only scaled and moved, and the
        // locator's own rotation turns them at render time.
        JsonObject out = src.deepCopy();
        out.addProperty("parent", newParent);
        if (src.has("pivot")) {
            double[] p = transformPoint(jsonArr3(src.getAsJsonArray("pivot")), mount);
            out.add("pivot", vec3(p[0], p[1], p[2]));
        }
        JsonArray cubesIn = src.getAsJsonArray("cubes");
        if (cubesIn != null) {
            JsonArray cubesOut = new JsonArray();
            for (JsonElement cEl : cubesIn) {
                cubesOut.add(transformCubeJson(cEl.getAsJsonObject(), mount, mirrorUv, uScale, vScale, keepAuthoredBoxUv));
            }
            out.add("cubes", cubesOut);
        }
        return out;
    }

    private static JsonObject transformCubeJson(JsonObject cube, DoorsMount mount, boolean mirrorUv,
                                                double uScale, double vScale, boolean keepAuthoredBoxUv) {
        // Each cube is deep-copied; origin maps through transformPoint and size scales per axis,
        // so a 24-wide cube under scaleX 1.25 becomes 30 wide starting at the mapped min corner.
        JsonObject out = cube.deepCopy();
        // Box UVs are expanded on the copy before the origin and size change, and that cube is
        // later skipped by the UV rescale.
        if (keepAuthoredBoxUv) TardisBoxUvExpander.expandCube(out);
        double[] origin = jsonArr3(cube.getAsJsonArray("origin"));
        double[] size = jsonArr3(cube.getAsJsonArray("size"));
        double[] newOrigin = transformPoint(origin, mount);
        out.add("origin", vec3(newOrigin[0], newOrigin[1], newOrigin[2]));
        out.add("size", vec3(size[0] * mount.scaleX(), size[1] * mount.scaleY(), size[2] * mount.scaleZ()));
        // Mirroring applies only to per-face uv objects; box-form uv arrays are left as they are.
        if (mirrorUv && out.has("uv") && out.get("uv").isJsonObject()) {
            mirrorCubeUvHorizontally(out.getAsJsonObject("uv"));
        }
        // Cubes keeping their authored box UV are expanded in place and not rescaled.
        if (!keepAuthoredBoxUv) scaleCubeUv(out, uScale, vScale);
        return out;
    }

    /**
     * On every UV face, set {@code uv_size[0] := -uv_size[0]} and {@code uv[0] := uv[0] + uv_size[0]},
     * sampling the same rectangle right-to-left.
     */
    private static void mirrorCubeUvHorizontally(JsonObject uv) {
        // E.g. uv (10, 20) with uv_size (8, 16) becomes uv (18, 20) with uv_size (-8, 16),
        // covering the same texels right to left; faces missing either pair are skipped.
        for (var face : uv.entrySet()) {
            if (!face.getValue().isJsonObject()) continue;
            JsonObject f = face.getValue().getAsJsonObject();
            JsonArray uvStart = f.getAsJsonArray("uv");
            JsonArray uvSize = f.getAsJsonArray("uv_size");
            if (uvStart == null || uvSize == null || uvStart.size() < 2 || uvSize.size() < 2) continue;
            double u = uvStart.get(0).getAsDouble();
            double v = uvStart.get(1).getAsDouble();
            double w = uvSize.get(0).getAsDouble();
            double h = uvSize.get(1).getAsDouble();
            JsonArray newStart = new JsonArray();
            newStart.add(u + w);
            newStart.add(v);
            JsonArray newSize = new JsonArray();
            newSize.add(-w);
            newSize.add(h);
            f.add("uv", newStart);
            f.add("uv_size", newSize);
        }
    }

    private static ComposedDoors transformDoors(Map<String, JsonObject> templateBones, DoorsMount mount,
                                                boolean wallEdgeHinge) {
        // A missing leaf bone gives an empty cube list and a null pivot for that side.
        JsonObject leftBone = templateBones.get("door_left");
        JsonObject rightBone = templateBones.get("door_right");
        return new ComposedDoors(transformCubes(leftBone, mount), transformCubes(rightBone, mount),
                transformPivot(leftBone, mount, true, wallEdgeHinge),
                transformPivot(rightBone, mount, false, wallEdgeHinge));
    }

    /** Transforms a bone's cubes under {@code mount} into internal-space collision boxes. */
    private static List<TardisExteriorShapes.ModelBox> transformCubes(JsonObject bone, DoorsMount mount) {
        // Each cube is mapped into host geo space, rotated about the anchor as the locator would
        // turn it, and then turned into an internal-space box no thinner than
        // TardisExteriorShapes' minimum.
        if (bone == null) return List.of();
        JsonArray cubes = bone.getAsJsonArray("cubes");
        if (cubes == null) return List.of();
        List<TardisExteriorShapes.ModelBox> out = new ArrayList<>();
        for (JsonElement cEl : cubes) {
            JsonObject cube = cEl.getAsJsonObject();
            double[] origin = jsonArr3(cube.getAsJsonArray("origin"));
            double[] size = jsonArr3(cube.getAsJsonArray("size"));
            double[] tOrigin = transformPoint(origin, mount);
            double sx = size[0] * mount.scaleX();
            double sy = size[1] * mount.scaleY();
            double sz = size[2] * mount.scaleZ();
            // A rotated box is replaced by the axis-aligned bounds of its eight rotated corners,
            // which can be larger than the box itself.
            double[] r = rotatedAabb(tOrigin[0], tOrigin[1], tOrigin[2],
                    tOrigin[0] + sx, tOrigin[1] + sy, tOrigin[2] + sz, mount);
            out.add(TardisExteriorShapes.ensureMinCollisionThickness(
                    TardisExteriorShapes.geoBoxToInternal(r[0], r[1], r[2], r[3], r[4], r[5])));
        }
        return out;
    }

    private static TardisExteriorShapes.Pivot transformPivot(JsonObject bone, DoorsMount mount, boolean leftLeaf,
                                                             boolean wallEdgeHinge) {
        // The automatic outer-edge hinge is preferred; the authored pivot is used only when the
        // bone has no cubes, and null results when neither exists.
        if (bone == null) return null;
        double[] hinge = autoHingePivot(bone, leftLeaf, wallEdgeHinge);
        if (hinge == null) {
            if (!bone.has("pivot")) return null;
            hinge = jsonArr3(bone.getAsJsonArray("pivot"));
        }
        // Unlike the render path, the pivot is rotated explicitly here, since collision has no
        // locator bone to apply the rotation.
        double[] t = rotateAroundAnchor(transformPoint(hinge, mount), mount);
        return TardisExteriorShapes.geoPivotToInternal(t[0], t[1], t[2]);
    }

    /**
     * This overload hinges at mid-depth.
     */
    private static double[] autoHingePivot(JsonObject bone, boolean leftLeaf) {
        return autoHingePivot(bone, leftLeaf, false);
    }

    /**
     * Hinge pivot on the leaf's outer edge (min X for the left leaf, max X for the right) at its floor; Z at the
     * min-Z face when front-depth anchored, otherwise at mid-depth. Null when the bone has no cubes.
     */
    private static double[] autoHingePivot(JsonObject bone, boolean leftLeaf, boolean frontDepthAnchored) {
        // Null for a missing bone or an empty cube list, letting callers fall back to the authored
        // pivot.
        if (bone == null) return null;
        JsonArray cubes = bone.getAsJsonArray("cubes");
        if (cubes == null || cubes.isEmpty()) return null;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (JsonElement cEl : cubes) {
            JsonObject cube = cEl.getAsJsonObject();
            double[] o = jsonArr3(cube.getAsJsonArray("origin"));
            double[] s = jsonArr3(cube.getAsJsonArray("size"));
            minX = Math.min(minX, o[0]); maxX = Math.max(maxX, o[0] + s[0]);
            minY = Math.min(minY, o[1]);
            minZ = Math.min(minZ, o[2]); maxZ = Math.max(maxZ, o[2] + s[2]);
        }
        if (minX == Double.POSITIVE_INFINITY) return null;
        // The left leaf hinges on its min-X edge and the right leaf on its max-X edge, both at the
        // lowest Y of any cube.
        double hingeX = leftLeaf ? minX : maxX;
        double hingeZ = frontDepthAnchored ? minZ : (minZ + maxZ) / 2.0;
        return new double[]{hingeX, minY, hingeZ};
    }

    /**
     * E.g. anchor (0, 0, 7.5), scale 1.25 on every axis and origin (0, 0, 0) take the template
     * point (-12, 0, -1) to (-15, 0, 6.25).
     */
    private static double[] transformPoint(double[] p, DoorsMount mount) {
        return new double[]{
                mount.anchorX() + mount.scaleX() * (p[0] - mount.originX()),
                mount.anchorY() + mount.scaleY() * (p[1] - mount.originY()),
                mount.anchorZ() + mount.scaleZ() * (p[2] - mount.originZ())};
    }

    private static double[] rotateAroundAnchor(double[] p, DoorsMount mount) {
        // Rotation is about the anchor, the same point the locator bone is pivoted at in the
        // composed JSON.
        if (!mount.hasRotation()) return p;
        return rotatePointAround(p, new double[]{mount.anchorX(), mount.anchorY(), mount.anchorZ()},
                mount.rotX(), mount.rotY(), mount.rotZ());
    }

    /** Rotates {@code p} about {@code pivot} by X, then Y, then Z (degrees). */
    private static double[] rotatePointAround(double[] p, double[] pivot, double rxDeg, double ryDeg, double rzDeg) {
        // Rotates the offset from the pivot about X, then Y, then Z. E.g. 90 degrees about Y takes
        // offset (1, 0, 0) to x2 = 0, z2 = -1, giving (0, 0, -1) plus the pivot.
        if (rxDeg == 0.0 && ryDeg == 0.0 && rzDeg == 0.0) return p;
        double rx = Math.toRadians(rxDeg);
        double ry = Math.toRadians(ryDeg);
        double rz = Math.toRadians(rzDeg);
        double cosX = Math.cos(rx), sinX = Math.sin(rx);
        double cosY = Math.cos(ry), sinY = Math.sin(ry);
        double cosZ = Math.cos(rz), sinZ = Math.sin(rz);
        double dx = p[0] - pivot[0];
        double dy = p[1] - pivot[1];
        double dz = p[2] - pivot[2];
        double y1 = dy * cosX - dz * sinX;
        double z1 = dy * sinX + dz * cosX;
        double x2 = dx * cosY + z1 * sinY;
        double z2 = -dx * sinY + z1 * cosY;
        double x3 = x2 * cosZ - y1 * sinZ;
        double y3 = x2 * sinZ + y1 * cosZ;
        return new double[]{x3 + pivot[0], y3 + pivot[1], z2 + pivot[2]};
    }

    /** Axis-aligned bounds of a box after rotating its corners about the mount anchor. */
    private static double[] rotatedAabb(double x1, double y1, double z1, double x2, double y2, double z2,
                                        DoorsMount mount) {
        // Without rotation, the box is already axis-aligned and is returned as given.
        if (!mount.hasRotation()) return new double[]{x1, y1, z1, x2, y2, z2};
        double[][] corners = {
                {x1, y1, z1}, {x2, y1, z1}, {x1, y2, z1}, {x2, y2, z1},
                {x1, y1, z2}, {x2, y1, z2}, {x1, y2, z2}, {x2, y2, z2}};
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (double[] c : corners) {
            double[] r = rotateAroundAnchor(c, mount);
            if (r[0] < minX) minX = r[0];
            if (r[0] > maxX) maxX = r[0];
            if (r[1] < minY) minY = r[1];
            if (r[1] > maxY) maxY = r[1];
            if (r[2] < minZ) minZ = r[2];
            if (r[2] > maxZ) maxZ = r[2];
        }
        return new double[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    /**
     * A size under 0.0001 on either side gives scale 1 instead of a division by near zero.
     */
    private static double scaleAxis(double refSize, double nativeSize) {
        double eps = 0.0001;
        if (Math.abs(refSize) < eps || Math.abs(nativeSize) < eps) return 1.0;
        return refSize / nativeSize;
    }

    /**
     * Reads the host's {@code doors} locator into a mount. With a placeholder cube, the anchor is the cube's bottom
     * centre (rotated by the cube's own rotation about its pivot) and scale is cube size over template size;
     * otherwise the locator's pivot anchors an unscaled mount. Null when the host has no {@code doors} bone.
     */
    private static DoorsMount parseMount(Map<String, JsonObject> hostBones, TemplateMetrics m) {
        // Null without a doors bone. Every caller treats that as "nothing to graft".
        JsonObject doors = hostBones.get("doors");
        if (doors == null) return null;
        double[] rotation = doors.has("rotation") ? jsonArr3(doors.getAsJsonArray("rotation"))
                : new double[]{0, 0, 0};
        JsonArray cubes = doors.getAsJsonArray("cubes");
        // Only the first placeholder cube is read; any further cubes on the locator have no effect
        // on the mount.
        if (cubes != null && !cubes.isEmpty()) {
            JsonObject ref = cubes.get(0).getAsJsonObject();
            double[] origin = jsonArr3(ref.getAsJsonArray("origin"));
            double[] size = jsonArr3(ref.getAsJsonArray("size"));
            // The anchor is the bottom centre of the cube. E.g. origin (-15, 0, 6.5) and size (30,
            // 44, 2) give anchor (0, 0, 7.5).
            double anchorX = origin[0] + size[0] / 2.0;
            double anchorY = origin[1];
            double anchorZ = origin[2] + size[2] / 2.0;
            // A rotated placeholder moves the anchor about the cube's pivot; with no pivot, it
            // rotates about the anchor itself and stays put.
            if (ref.has("rotation")) {
                double[] cubeRot = jsonArr3(ref.getAsJsonArray("rotation"));
                double[] cubePivot = ref.has("pivot") ? jsonArr3(ref.getAsJsonArray("pivot"))
                        : new double[]{anchorX, anchorY, anchorZ};
                double[] a = rotatePointAround(new double[]{anchorX, anchorY, anchorZ}, cubePivot,
                        cubeRot[0], cubeRot[1], cubeRot[2]);
                anchorX = a[0];
                anchorY = a[1];
                anchorZ = a[2];
            }
            // Per-axis scale is placeholder size over template size. E.g. size 30 against a
            // template width of 24 gives scaleX 1.25.
            double sx = scaleAxis(size[0], m.width());
            double sy = scaleAxis(size[1], m.height());
            double sz = scaleAxis(size[2], m.depth());
            // The mount takes the locator bone's rotation, not the cube's; the cube's rotation
            // only moved the anchor.
            return new DoorsMount(anchorX, anchorY, anchorZ, sx, sy, sz, rotation[0], rotation[1], rotation[2],
                    m.originX(), m.originY(), m.originZ());
        }
        // Without a placeholder cube, the locator pivot, or failing that the template origin,
        // anchors the panels at template size.
        double[] pivot = doors.has("pivot") ? jsonArr3(doors.getAsJsonArray("pivot"))
                : new double[]{m.originX(), m.originY(), m.originZ()};
        return new DoorsMount(pivot[0], pivot[1], pivot[2], 1, 1, 1, rotation[0], rotation[1], rotation[2],
                m.originX(), m.originY(), m.originZ());
    }

    @Nullable
    public static DoorsMount doorsMountOf(ResourceLocation geo) {
        // The mount is measured against the doors template that doorsGeoFor picks for the same
        // geo.
        JsonObject root = loadGeoJson(geo);
        if (root == null) return null;
        return parseMount(readBones(root), metricsOf(doorsGeoFor(geo)));
    }

    public record FrameAperture(double width, double height, double offsetX, double offsetY, double offsetZ) {}

    /** Widens the porch opening to the frame hole where the hole is larger, keeping the hole's offsets. */
    public static FrameAperture consolePortalAperture(FrameAperture hole, double porchWidth, double porchHeight) {
        // The hole replaces a porch dimension only when it is larger by more than 0.001, and its
        // offsets are always kept.
        double width = porchWidth;
        double height = porchHeight;
        if (hole.width() > width + 0.001) width = hole.width();
        if (hole.height() > height + 0.001) height = hole.height();
        return new FrameAperture(width, height, hole.offsetX(), hole.offsetY(), hole.offsetZ());
    }

    /** Scale that fits a console opening into the porch: width first, then height; 1 when it already fits. */
    public static double consoleToPorchScale(double porchWidth, double porchHeight, double consoleWidth,
                                             double consoleHeight) {
        // Width is tested first and only one ratio is returned. E.g. porch 2×3 and console 2.5×3
        // give 0.8.
        if (consoleWidth > porchWidth + 0.0001) return porchWidth / consoleWidth;
        if (consoleHeight > porchHeight + 0.0001) return porchHeight / consoleHeight;
        return 1.0;
    }

    /** Inner opening of the baked interior portal frame for an exterior type, or null when it cannot be measured. */
    @Nullable
    public static FrameAperture interiorFrameAperture(ResourceLocation exteriorType, int alignSteps) {
        // Creates or reuses the interior frame variant for the exterior and alignment, then
        // measures its baked model.
        ResourceLocation host = interiorFrameVariantId(TardisMod.id("interiors/portal_frame"), exteriorType, alignSteps);
        BakedGeoModel baked;
        try {
            baked = bakeComposedFrame(host);
        } catch (Throwable t) {
            return null;
        }
        List<RenderedBox> boxes = new ArrayList<>();
        for (GeoBone bone : baked.topLevelBones()) {
            collectBakedFrameBoxes(bone, boxes);
        }
        return apertureOf(boxes);
    }

    private static void collectBakedFrameBoxes(GeoBone bone, List<RenderedBox> out) {
        String name = bone.getName();
        // The root, body and doors bones' own cubes are left out, but their children are still
        // walked, so the trim grafted under doors is collected.
        if (!name.equals("root") && !name.equals("body") && !name.equals("doors")) {
            for (GeoCube cube : bone.getCubes()) {
                RenderedBox box = bakedCubeBox(cube, bone);
                if (box != null) out.add(box);
            }
        }
        for (GeoBone child : bone.getChildBones()) {
            collectBakedFrameBoxes(child, out);
        }
    }

    /** Model-space bounds of a baked cube, applying its own rotation and every ancestor bone's rest transform. */
    @Nullable
    private static RenderedBox bakedCubeBox(GeoCube cube, GeoBone bone) {
        // The cube matrix is multiplied on the left by each ancestor's bone matrix in turn, from
        // the cube's own bone up to the top, giving topmost × … × bone × cube.
        GeoQuad[] quads = cube.quads();
        if (quads == null) return null;
        Matrix4f toModel = cubeMatrix(cube);
        for (GeoBone cursor = bone; cursor != null; cursor = cursor.getParent()) {
            Matrix4f boneOnParent = boneMatrix(cursor);
            boneOnParent.mul(toModel);
            toModel = boneOnParent;
        }
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        boolean any = false;
        Vector3f point = new Vector3f();
        for (GeoQuad quad : quads) {
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                // Each vertex is transformed into model space and widens the box; the bounds
                // therefore cover the cube after its rotation and every ancestor's rest pose.
                point.set(vertex.position());
                toModel.transformPosition(point);
                minX = Math.min(minX, point.x); maxX = Math.max(maxX, point.x);
                minY = Math.min(minY, point.y); maxY = Math.max(maxY, point.y);
                minZ = Math.min(minZ, point.z); maxZ = Math.max(maxZ, point.z);
                any = true;
            }
        }
        // A cube with no vertices gives null and is left out of the aperture.
        return any ? new RenderedBox(minX, minY, minZ, maxX, maxY, maxZ) : null;
    }

    private record RenderedBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double centreX() {
            return (minX + maxX) / 2.0;
        }

        double height() {
            return maxY - minY;
        }
    }

    /**
     * Pivot values are divided by 16, applied as translate, rotate Z then Y then X, scale and
     * translate back, so rotation and scale act about the bone pivot.
     */
    private static Matrix4f boneMatrix(GeoBone bone) {
        Matrix4f matrix = new Matrix4f();
        matrix.translate(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
        matrix.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        if (bone.getRotZ() != 0f) matrix.rotate(new Quaternionf().rotationZ(bone.getRotZ()));
        if (bone.getRotY() != 0f) matrix.rotate(new Quaternionf().rotationY(bone.getRotY()));
        if (bone.getRotX() != 0f) matrix.rotate(new Quaternionf().rotationX(bone.getRotX()));
        matrix.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        matrix.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
        return matrix;
    }

    /**
     * Baked cube rotations are used as stored in radians and applied Z, Y, X about the cube pivot,
     * with pivot values divided by 16.
     */
    private static Matrix4f cubeMatrix(GeoCube cube) {
        Matrix4f matrix = new Matrix4f();
        float px = (float) (cube.pivot().x / 16.0);
        float py = (float) (cube.pivot().y / 16.0);
        float pz = (float) (cube.pivot().z / 16.0);
        matrix.translate(px, py, pz);
        matrix.rotate(new Quaternionf().rotationZ((float) cube.rotation().z));
        matrix.rotate(new Quaternionf().rotationY((float) cube.rotation().y));
        matrix.rotate(new Quaternionf().rotationX((float) cube.rotation().x));
        matrix.translate(-px, -py, -pz);
        return matrix;
    }

    /**
     * Inner opening of a frame: boxes taller than half the frame span are jambs and bound it sideways; shorter
     * boxes between the jambs bound it from above (lintels) and below (sills).
     */
    @Nullable
    private static FrameAperture apertureOf(List<RenderedBox> boxes) {
        // No boxes, or a zero vertical span, means no opening can be measured.
        if (boxes.isEmpty()) return null;
        double spanMinY = Double.POSITIVE_INFINITY;
        double spanMaxY = Double.NEGATIVE_INFINITY;
        for (RenderedBox box : boxes) {
            spanMinY = Math.min(spanMinY, box.minY);
            spanMaxY = Math.max(spanMaxY, box.maxY);
        }
        double spanY = spanMaxY - spanMinY;
        if (spanY <= 0.0) return null;
        List<RenderedBox> jambs = new ArrayList<>();
        for (RenderedBox box : boxes) {
            // A box taller than half the total span counts as a jamb. E.g. with span 3, a 3-tall
            // side post is a jamb and a 0.5-tall lintel is not.
            if (box.height() > spanY * 0.5) jambs.add(box);
        }
        // At least two jambs are needed to bound the opening on both sides.
        if (jambs.size() < 2) return null;
        double midX = 0.0;
        for (RenderedBox jamb : jambs) midX += jamb.centreX();
        // Jambs are split left and right of their mean centre X; a jamb centred exactly on it
        // counts as right.
        midX /= jambs.size();
        double innerLeft = Double.NEGATIVE_INFINITY;
        double innerRight = Double.POSITIVE_INFINITY;
        double innerBottom = Double.POSITIVE_INFINITY;
        double jambTop = Double.NEGATIVE_INFINITY;
        boolean haveLeft = false;
        boolean haveRight = false;
        for (RenderedBox jamb : jambs) {
            if (jamb.centreX() < midX) {
                innerLeft = Math.max(innerLeft, jamb.maxX);
                haveLeft = true;
            } else {
                innerRight = Math.min(innerRight, jamb.minX);
                haveRight = true;
            }
            innerBottom = Math.min(innerBottom, jamb.minY);
            jambTop = Math.max(jambTop, jamb.maxY);
        }
        // The opening exists only with a jamb on each side and the inner left edge strictly left
        // of the inner right edge.
        if (!haveLeft || !haveRight || innerLeft >= innerRight) return null;
        double innerTop = jambTop;
        double openingMidY = (innerBottom + jambTop) / 2.0;
        for (RenderedBox box : boxes) {
            // Only shorter boxes overlapping the gap between the jambs count; those above the
            // jambs' mid-height lower the top and those below raise the bottom.
            if (box.height() > spanY * 0.5 || box.maxX <= innerLeft || box.minX >= innerRight) continue;
            if (box.minY >= openingMidY) {
                innerTop = Math.min(innerTop, box.minY);
            } else if (box.maxY <= openingMidY) {
                innerBottom = Math.max(innerBottom, box.maxY);
            }
        }
        // E.g. jambs at x -1..-0.5 and 0.5..1 rising 0..3 with a lintel from y 2.5 give width 1,
        // height 2.5 and centre offsets (0, 1.25).
        double width = innerRight - innerLeft;
        double height = innerTop - innerBottom;
        // Openings 0.05 or less on either axis are rejected as degenerate.
        if (width <= 0.05 || height <= 0.05) return null;
        return new FrameAperture(width, height, (innerLeft + innerRight) / 2.0, (innerBottom + innerTop) / 2.0,
                interiorWallFlushZ());
    }

    private static double interiorWallFlushZ() {
        return 0.49;
    }

    /** Half the depth of an interior door variant's panels, in blocks. */
    public static double interiorPanelHalfDepthBlocks(ResourceLocation interiorVariantGeo) {
        // No doors mount gives 0, so callers see no panel depth.
        DoorsMount mount = doorsMountOf(interiorVariantGeo);
        if (mount == null) return 0.0;
        TemplateMetrics tm = metricsOf(doorsGeoFor(interiorVariantGeo));
        // Template depth times scaleZ is the panel depth in geo units; dividing by 32 halves it
        // and converts 16 geo units to a block, e.g. depth 2 at scale 1 gives 0.0625.
        return tm.depth() * mount.scaleZ() / 32.0;
    }

    @Nullable
    public static MountTransform mountTransformOf(ResourceLocation geo) {
        // Returns null both when the geo cannot load and when it has no doors locator.
        JsonObject root = loadGeoJson(geo);
        if (root == null) return null;
        DoorsMount m = parseMount(readBones(root), metricsOf(doorsGeoFor(geo)));
        if (m == null) return null;
        return new MountTransform(m.scaleX(), m.scaleY(), m.scaleZ(), m.rotX(), m.rotY(), m.rotZ());
    }

    public static ResourceLocation interiorVariantId(ResourceLocation interiorGeo, ResourceLocation exteriorType) {
        // Alignment 0 keeps the id free of an alignment suffix.
        return interiorVariantId(interiorGeo, exteriorType, 0);
    }

    /** Id of the interior door variant sized to an exterior's doors mount, synthesizing it on first use. */
    public static ResourceLocation interiorVariantId(ResourceLocation interiorGeo, ResourceLocation exteriorType,
                                                     int alignSteps) {
        // Clamping first means every out-of-range step count shares the cache entry and id of its
        // clamped value.
        int align = TardisDoorAlignment.clamp(alignSteps);
        String key = interiorGeo + "|" + exteriorType + "|" + align;
        ResourceLocation cached = VARIANT_ID_CACHE.get(key);
        if (cached != null) return cached;
        ResourceLocation resolved = resolveInteriorVariantId(interiorGeo, exteriorType, align);
        // Whatever resolves is cached, including the plain interior geo returned after a failed
        // build, until the next reload.
        VARIANT_ID_CACHE.put(key, resolved);
        return resolved;
    }

    private static ResourceLocation resolveInteriorVariantId(ResourceLocation interiorGeo,
                                                             ResourceLocation exteriorType, int alignSteps) {
        // An exterior without a doors mount gets an identity transform, so the placeholder keeps
        // the template's own size.
        MountTransform t = mountTransformOf(exteriorType);
        if (t == null) t = new MountTransform(1, 1, 1, 0, 0, 0);
        ResourceLocation exteriorDoorsGeo = doorsGeoFor(exteriorType);
        String alignSuffix = alignSteps == 0 ? "" : ".a" + alignSteps;
        ResourceLocation id = TardisMod.id(interiorGeo.getPath()
                + "." + exteriorType.getNamespace()
                + "." + exteriorType.getPath().replace('/', '.')
                + alignSuffix);
        // The doors template is recorded before the build, so doorsGeoFor resolves the variant id
        // to the exterior's doors even if building fails.
        SYNTHETIC_DOORS.put(id, exteriorDoorsGeo);
        // Built at most once per id; putIfAbsent keeps the first result when threads race on the
        // same variant.
        if (!SYNTHETIC.containsKey(id)) {
            JsonObject built = buildInteriorVariant(interiorGeo, t, exteriorType, exteriorDoorsGeo, alignSteps);
            if (built == null) return interiorGeo;
            SYNTHETIC.putIfAbsent(id, built);
        }
        return id;
    }

    private static JsonObject buildInteriorVariant(ResourceLocation interiorGeo, MountTransform t,
                                                   ResourceLocation exteriorType, ResourceLocation exteriorDoorsGeo,
                                                   int alignSteps) {
        // The deep copy keeps the edits below off the cached or pack JSON that loadGeoJson
        // returned.
        JsonObject root = loadGeoJson(interiorGeo);
        if (root == null) return null;
        root = root.deepCopy();
        Map<String, JsonObject> bones = readBones(root);
        JsonObject doors = bones.get("doors");
        // Without a doors locator, the copy is returned unchanged and still registered as the
        // variant.
        if (doors == null) return root;
        // Adopt the exterior doors sheet dimensions.
        ResourceLocation exteriorShell = TardisExteriorAssets.stripToExteriorId(exteriorType);
        ShellGeos shell = shellGeos(exteriorShell);
        // Falls back to reading the doors template directly when the exterior shell or its doors
        // cannot be found.
        double[] doorsTex = shell != null && shell.doors() != null ? textureDims(shell.doors())
                : textureDims(loadGeoJson(exteriorDoorsGeo));
        if (doorsTex[0] > 0 && doorsTex[1] > 0) {
            JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
            if (geometries != null && !geometries.isEmpty()) {
                JsonObject desc = geometries.get(0).getAsJsonObject().getAsJsonObject("description");
                if (desc != null) {
                    desc.addProperty("texture_width", doorsTex[0]);
                    desc.addProperty("texture_height", doorsTex[1]);
                }
            }
        }
        // Template size times mount scale reproduces the exterior's placeholder size, e.g. width
        // 24 at scaleX 1.25 gives 30.
        TemplateMetrics m = metricsOf(exteriorDoorsGeo);
        double newW = t.scaleX() * m.width();
        double newH = t.scaleY() * m.height();
        double newD = t.scaleZ() * m.depth();
        double lateralShift = TardisDoorAlignment.lateralShiftGeoUnits(alignSteps);
        double depthNudge = interiorDoorDepthNudge();
        double anchorZ = INTERIOR_ANCHOR_Z + depthNudge;
        JsonObject cube = new JsonObject();
        // Same placement as the frame variant: X centred and shifted by alignment, floor at Y, Z
        // centred on the nudged anchor.
        cube.add("origin", vec3(INTERIOR_ANCHOR_X - newW / 2 + lateralShift, INTERIOR_ANCHOR_Y,
                anchorZ - newD / 2));
        cube.add("size", vec3(newW, newH, newD));
        JsonArray uv = new JsonArray();
        uv.add(0);
        uv.add(64);
        cube.add("uv", uv);
        JsonArray cubes = new JsonArray();
        cubes.add(cube);
        doors.add("cubes", cubes);
        // The exterior locator rotation gets 180 degrees added about Y, turning the interior
        // panels half a turn from their exterior mounting.
        doors.add("rotation", vec3(t.rotX(), t.rotY() + 180, t.rotZ()));
        return root;
    }

    private static double interiorDoorDepthNudge() {
        try {
            // Reading the config before it has loaded throws IllegalStateException, caught here as
            // no nudge; a variant built then keeps that zero depth until a reload clears the
            // caches.
            return TardisConfig.INTERIOR_DOOR_DEPTH.get();
        } catch (IllegalStateException configNotLoadedYet) {
            return 0.0;
        }
    }

    /** Adds the interior door frame template's cubes, placed by the door mount, to the collision body. */
    private static List<OrientedCubeBaker.CollisionSolid> interiorFrameBody(ResourceLocation interiorDoorGeo,
                                                                             DoorsMount doorMount,
                                                                             List<OrientedCubeBaker.CollisionSolid> body) {
        // Hosts that do not encode an exterior, or whose frame template cannot be read, keep their
        // body unchanged.
        ResourceLocation exterior = exteriorShellForInteriorVariant(interiorDoorGeo);
        if (exterior == null) return body;
        JsonObject frameRoot = readGeoJsonDirect(interiorDoorFrameTemplate(exterior));
        if (frameRoot == null) return body;
        List<TardisExteriorShapes.ModelBox> frame = new ArrayList<>();
        // Every non-root bone of the frame template is placed by the door mount and becomes extra
        // collision boxes.
        for (var entry : readBones(frameRoot).entrySet()) {
            if ("root".equals(entry.getKey())) continue;
            frame.addAll(transformCubes(entry.getValue(), doorMount));
        }
        if (frame.isEmpty()) return body;
        List<OrientedCubeBaker.CollisionSolid> merged = new ArrayList<>(body.size() + frame.size());
        merged.addAll(body);
        for (TardisExteriorShapes.ModelBox box : frame) {
            merged.add(OrientedCubeBaker.CollisionSolid.ofBox(box));
        }
        return merged;
    }

    /** Collision solids of every host bone except door, portal and interior-space bones. */
    private static List<OrientedCubeBaker.CollisionSolid> collectBodyCubes(Map<String, JsonObject> hostBones) {
        List<OrientedCubeBaker.CollisionSolid> out = new ArrayList<>();
        for (var entry : hostBones.entrySet()) {
            // Names are lower-cased, so any bone containing "door" or "portal", and exactly
            // "main", "tucked" or "vestibule", is left out of the body.
            String name = entry.getKey().toLowerCase();
            if (name.equals("doors") || name.contains("door") || name.contains("portal") || name.equals("main")
                    || name.equals("tucked") || name.equals("vestibule")) {
                continue;
            }
            JsonArray cubes = entry.getValue().getAsJsonArray("cubes");
            if (cubes == null) continue;
            for (JsonElement cEl : cubes) {
                // Pieces that TardisExteriorShapes cannot turn into a solid come back null and are
                // skipped.
                OrientedCubeBaker.CollisionSolid box = TardisExteriorShapes.parseCollisionSolid(cEl.getAsJsonObject(), true);
                if (box != null) out.add(box);
            }
        }
        return out;
    }

    @Nullable
    public static JsonObject loadGeoJsonPublic(ResourceLocation geo) {
        // Public access to the same fallback chain as loadGeoJson, synthesized interior door
        // variants included.
        return loadGeoJson(geo);
    }

    /** Synthesized variant, else the geo from any pack, else the default host geo. */
    private static JsonObject loadGeoJson(ResourceLocation geo) {
        // Order: synthesized interior door variant, then pack lookup with its alias ids, then the
        // default host.
        JsonObject synthetic = SYNTHETIC.get(geo);
        if (synthetic != null) return synthetic;
        JsonObject resolved = resolveGeoJson(geo);
        if (resolved != null) return resolved;
        // Any missing geo other than the default host and the shared doors template resolves to
        // the default host JSON, so null comes back only when those two are themselves missing.
        if (!geo.equals(DEFAULT_HOST_GEO) && !geo.equals(DOORS_GEO)) {
            TardisMod.LOGGER.debug("Geo {} not found in any pack ({}); falling back to {}",
                    geo, geoRelativePath(geo), DEFAULT_HOST_GEO);
            return resolveGeoJson(DEFAULT_HOST_GEO);
        }
        return null;
    }

    /** Reads a geo directly, then tries the exterior's shell, doors and frame asset ids. */
    private static JsonObject resolveGeoJson(ResourceLocation geo) {
        // The exact id is tried first; the alias ids below are only reached when that read fails.
        JsonObject direct = readGeoJsonDirect(geo);
        if (direct != null) return direct;
        ResourceLocation exteriorId = TardisExteriorAssets.stripToExteriorId(geo);
        String path = geo.getPath();
        // When stripping left an "exteriors/" id equal to the request, the exterior's shell id is
        // tried as an alias.
        if (exteriorId.getPath().startsWith("exteriors/") && path.equals(exteriorId.getPath())) {
            ResourceLocation shellId = TardisExteriorAssets.shellGeoId(exteriorId);
            if (!shellId.equals(geo)) {
                direct = readGeoJsonDirect(shellId);
                if (direct != null) return direct;
            }
        }
        // A "_doors" request tries the exterior's doors id. Other exterior requests not ending in
        // "/doors" also try that doors id as a last alias.
        if (path.endsWith("_doors")) {
            ResourceLocation doorsId = TardisExteriorAssets.doorsGeoId(exteriorId);
            if (!doorsId.equals(geo)) {
                direct = readGeoJsonDirect(doorsId);
                if (direct != null) return direct;
            }
        } else if (!path.endsWith("/doors") && exteriorId.getPath().startsWith("exteriors/")) {
            ResourceLocation doorsId = TardisExteriorAssets.doorsGeoId(exteriorId);
            if (!doorsId.equals(geo)) {
                direct = readGeoJsonDirect(doorsId);
                if (direct != null) return direct;
            }
        }
        // Frame-shaped requests fall back to the exterior's frame template id.
        if (path.endsWith("_portal_frame") || path.endsWith("/portal_frame")) {
            ResourceLocation frameId = TardisExteriorAssets.frameGeoId(exteriorId);
            if (!frameId.equals(geo)) {
                direct = readGeoJsonDirect(frameId);
                if (direct != null) return direct;
            }
        }
        return null;
    }

    private static JsonObject readGeoJsonDirect(ResourceLocation geo) {
        // Looks for "geo/<leaf>.geo.json" through TardisGeoResources, whose callback parses the
        // reader; result stays null when nothing was read.
        String suffix = "geo/" + geoLeafPath(geo) + ".geo.json";
        AtomicReference<JsonObject> result = new AtomicReference<>();
        boolean found = TardisGeoResources.readDataOrAsset(geo, suffix, reader -> {
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            result.set(obj);
        });
        if (!found) {
            TardisMod.LOGGER.debug("Geo {} not found at data/{}/{} or assets/{}/{}",
                    geo, geo.getNamespace(), suffix, geo.getNamespace(), suffix);
        }
        return result.get();
    }

    /**
     * Same stripping as normalizeGeoId, so already-normalized and full-path ids name the same
     * file.
     */
    private static String geoLeafPath(ResourceLocation geo) {
        String name = geo.getPath();
        if (name.startsWith("geo/")) name = name.substring(4);
        if (name.endsWith(".geo.json")) name = name.substring(0, name.length() - ".geo.json".length());
        return name;
    }

    private static String geoRelativePath(ResourceLocation geo) {
        return "geo/" + geoLeafPath(geo) + ".geo.json";
    }

    /**
     * Only the first geometry entry is used; a missing array gives a fresh empty array, not null.
     */
    private static JsonArray firstGeometryBones(JsonObject root) {
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        if (geometries == null || geometries.isEmpty()) return new JsonArray();
        JsonArray bones = geometries.get(0).getAsJsonObject().getAsJsonArray("bones");
        return bones != null ? bones : new JsonArray();
    }

    private static Map<String, JsonObject> readBones(JsonObject root) {
        return indexBones(firstGeometryBones(root));
    }

    /**
     * Values are the live bone objects of the array, so edits made through this map, as on the
     * doors locator, show up in the merged JSON. Unnamed bones are skipped, and a later bone with
     * a repeated name replaces the earlier one.
     */
    private static Map<String, JsonObject> indexBones(JsonArray boneArr) {
        Map<String, JsonObject> out = new HashMap<>();
        for (JsonElement bEl : boneArr) {
            JsonObject bone = bEl.getAsJsonObject();
            if (bone.has("name")) out.put(bone.get("name").getAsString(), bone);
        }
        return out;
    }

    private static double[] jsonArr3(JsonArray arr) {
        // A missing or short array reads as (0, 0, 0) instead of failing.
        if (arr == null || arr.size() < 3) return new double[]{0, 0, 0};
        return new double[]{arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble()};
    }

    private static JsonArray vec3(double x, double y, double z) {
        JsonArray arr = new JsonArray();
        arr.add(x);
        arr.add(y);
        arr.add(z);
        return arr;
    }
}
