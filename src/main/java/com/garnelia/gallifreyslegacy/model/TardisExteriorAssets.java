/*
 * Resolves an exterior id, or any id of one of its geometry layers, to the geometry and texture
 * locations of its shell, doors, portal frame and interior door frame. Each public lookup first
 * reduces the id to the bare exterior path with stripToExteriorId. It then probes candidate
 * locations in order through TardisGeoResources and returns the first one found. If none is found
 * it returns the last candidate, or a texture further down the chain that ends at the shell
 * texture. Geometry ids hold bare paths without a geo/ prefix or .geo.json extension, while
 * texture ids hold full textures/block/... paths. Nothing is cached, so every call probes the
 * resources again.
 */
package com.garnelia.gallifreyslegacy.model;

import net.minecraft.resources.ResourceLocation;

/**
 * Resolves exterior shell geometry, textures, and layer structure.
 *
 * <p>Organized layout (preferred):
 * <pre>
 * {@code geo/<type>/shell.geo.json}</pre>
 * with texture at same path under {@code textures/block/}.
 *
 * <p>Flat legacy layout (fallback): {@code geo/<type>.geo.json}
 * or with {@code _doors} / {@code _portal_frame} suffixes.
 */
public final class TardisExteriorAssets {

    /**
     * Leaf names of the organized layout; stripOrganizedSuffix drops a final path segment equal to
     * any of these three.
     */
    public static final String SHELL_GEO = "shell";
    public static final String DOORS_GEO = "doors";
    public static final String FRAME_GEO = "portal_frame";
    /**
     * Flat-layout layer suffixes; stripLegacyLayerSuffix removes at most one of them, checking
     * _doors first.
     */
    public static final String LEGACY_DOORS_SUFFIX = "_doors";
    public static final String LEGACY_FRAME_SUFFIX = "_portal_frame";

    private TardisExteriorAssets() {
    }

    /** Exterior shell geometry — organized directory paths first, legacy flat paths last. */
    public static ResourceLocation shellGeoId(ResourceLocation exteriorId) {
        ResourceLocation base = stripToExteriorId(exteriorId);
        // For tardis/exterior/rust this tries tardis/exterior/rust/shell and then
        // tardis/exterior/rust; if neither exists, the flat path is still returned.
        return firstExistingGeo(base,
                base.getPath() + "/shell",
                base.getPath());
    }

    /** Door layer geometry — organized path first, legacy {@code _doors} suffix last. */
    public static ResourceLocation doorsGeoId(ResourceLocation exteriorId) {
        ResourceLocation base = stripToExteriorId(exteriorId);
        return firstExistingGeo(base,
                base.getPath() + "/doors",
                base.getPath() + "_doors");
    }

    /**
     * Only the organized path, with no existence check; interiorDoorFrameTexture does its own
     * check against this id.
     */
    public static ResourceLocation interiorDoorFrameGeoId(ResourceLocation exteriorId) {
        ResourceLocation base = stripToExteriorId(exteriorId);
        return ResourceLocation.fromNamespaceAndPath(base.getNamespace(), base.getPath() + "/door_frame");
    }

    /** Interior door frame texture; falls back to the portal frame texture when the frame model or texture is missing. */
    public static ResourceLocation interiorDoorFrameTexture(ResourceLocation exteriorId) {
        ResourceLocation base = stripToExteriorId(exteriorId);
        ResourceLocation doorFrame = ResourceLocation.fromNamespaceAndPath(base.getNamespace(),
                "textures/block/" + base.getPath() + "/door_frame.png");
        // The door frame texture is used only when its geometry also exists; otherwise the portal
        // frame chain decides, ending at the shell texture.
        if (textureExists(doorFrame) && geoExists(interiorDoorFrameGeoId(base))) {
            return doorFrame;
        }
        return frameTexture(base);
    }

    /** Portal frame geometry — organized path first, legacy {@code _portal_frame} suffix last. */
    public static ResourceLocation frameGeoId(ResourceLocation exteriorId) {
        ResourceLocation base = stripToExteriorId(exteriorId);
        return firstExistingGeo(base,
                base.getPath() + "/portal_frame",
                base.getPath() + "_portal_frame");
    }

    public static ResourceLocation shellTexture(ResourceLocation exteriorId) {
        ResourceLocation base = stripToExteriorId(exteriorId);
        // When neither texture is found the flat .png path is returned, so every texture chain
        // ends with a location even if nothing was found.
        return firstExistingTexture(base,
                "textures/block/" + base.getPath() + "/shell.png",
                "textures/block/" + base.getPath() + ".png");
    }

    /** Door texture; falls back to the shell texture. */
    public static ResourceLocation doorsTexture(ResourceLocation exteriorId) {
        ResourceLocation base = stripToExteriorId(exteriorId);
        ResourceLocation doors = ResourceLocation.fromNamespaceAndPath(base.getNamespace(),
                "textures/block/" + base.getPath() + "/doors.png");
        // Only the organized doors.png is probed; there is no flat _doors texture candidate before
        // falling back to the shell.
        if (textureExists(doors)) {
            return doors;
        }
        return shellTexture(base);
    }

    /** Portal frame texture — organized, then legacy flat, then the shell texture. */
    public static ResourceLocation frameTexture(ResourceLocation exteriorId) {
        ResourceLocation base = stripToExteriorId(exteriorId);
        ResourceLocation frame = ResourceLocation.fromNamespaceAndPath(base.getNamespace(),
                "textures/block/" + base.getPath() + "/portal_frame.png");
        if (textureExists(frame)) {
            return frame;
        }
        ResourceLocation legacy = ResourceLocation.fromNamespaceAndPath(base.getNamespace(),
                "textures/block/" + base.getPath() + "_portal_frame.png");
        if (textureExists(legacy)) {
            return legacy;
        }
        return shellTexture(base);
    }

    public static String shellGeoPath(ResourceLocation exteriorId) {
        // The id is reduced twice, because shellGeoId reduces it again. The result has no geo/
        // prefix and no extension.
        return shellGeoId(stripToExteriorId(exteriorId)).getPath();
    }

    /**
     * The order of steps matters: the prefix and extension come off first, so the layer names sit
     * at the end of the path. Example: geo/tardis/exterior/rust_doors.geo.json becomes
     * tardis/exterior/rust_doors. Its leaf rust_doors matches no organized name, and the legacy
     * step then gives tardis/exterior/rust.
     */
    public static ResourceLocation stripToExteriorId(ResourceLocation id) {
        String path = id.getPath();
        if (path.startsWith("geo/")) {
            path = path.substring("geo/".length());
        }
        if (path.endsWith(".geo.json")) {
            path = path.substring(0, path.length() - ".geo.json".length());
        }
        path = stripOrganizedSuffix(path);
        path = stripLegacyLayerSuffix(path);
        // Returns the same instance when nothing was stripped, which saves building an equal
        // location.
        if (path.equals(id.getPath())) {
            return id;
        }
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path);
    }

    /** {@code tardis/exterior/rust/shell} → {@code tardis/exterior/rust}. */
    private static String stripOrganizedSuffix(String path) {
        int slash = path.lastIndexOf('/');
        // A path with no slash, such as a bare "shell", is returned unchanged.
        if (slash < 0) {
            return path;
        }
        String leaf = path.substring(slash + 1);
        switch (leaf) {
            case SHELL_GEO:
            case DOORS_GEO:
            case FRAME_GEO:
                return path.substring(0, slash);
            default:
                return path;
        }
    }

    private static String stripLegacyLayerSuffix(String idPath) {
        if (idPath.endsWith(LEGACY_DOORS_SUFFIX)) {
            return idPath.substring(0, idPath.length() - LEGACY_DOORS_SUFFIX.length());
        }
        if (idPath.endsWith(LEGACY_FRAME_SUFFIX)) {
            return idPath.substring(0, idPath.length() - LEGACY_FRAME_SUFFIX.length());
        }
        return idPath;
    }

    /** First candidate geo that exists in the resources; otherwise the last candidate. */
    private static ResourceLocation firstExistingGeo(ResourceLocation exteriorId, String... candidatePaths) {
        // Candidates are tried in argument order; every caller here passes the organized path
        // first and the legacy path second.
        for (String path : candidatePaths) {
            ResourceLocation geo = ResourceLocation.fromNamespaceAndPath(exteriorId.getNamespace(), path);
            if (geoExists(geo)) {
                return geo;
            }
        }
        // Falls back to the last candidate even when it is missing; this needs at least one
        // candidate.
        return ResourceLocation.fromNamespaceAndPath(exteriorId.getNamespace(), candidatePaths[candidatePaths.length - 1]);
    }

    private static boolean geoExists(ResourceLocation geo) {
        // The probe path is rebuilt from the leaf, so ids with or without the geo/ prefix or
        // extension probe the same file.
        String suffix = "geo/" + geoLeafPath(geo) + ".geo.json";
        // The consumer does nothing; only the boolean result is used as an existence test.
        return TardisGeoResources.readDataOrAsset(geo, suffix, stream -> {
        });
    }

    private static String geoLeafPath(ResourceLocation geo) {
        String p = geo.getPath();
        if (p.startsWith("geo/")) {
            p = p.substring(4);
        }
        if (p.endsWith(".geo.json")) {
            p = p.substring(0, p.length() - ".geo.json".length());
        }
        return p;
    }

    private static ResourceLocation firstExistingTexture(ResourceLocation exteriorId, String... candidatePaths) {
        for (String path : candidatePaths) {
            ResourceLocation tex = ResourceLocation.fromNamespaceAndPath(exteriorId.getNamespace(), path);
            if (textureExists(tex)) {
                return tex;
            }
        }
        return ResourceLocation.fromNamespaceAndPath(exteriorId.getNamespace(), candidatePaths[candidatePaths.length - 1]);
    }

    public static boolean textureExists(ResourceLocation tex) {
        // Builds an assets/<namespace>/<path> resource path from the texture id, which already
        // holds the full textures/block/... path.
        return TardisGeoResources.readResourceStream("assets/" + tex.getNamespace() + "/" + tex.getPath(), stream -> {
        });
    }
}
