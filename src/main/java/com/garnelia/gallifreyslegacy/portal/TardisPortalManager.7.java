package com.garnelia.gallifreyslegacy.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisRotation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TardisPortalManager {

    /**
     * Portal library types are held as Class objects and reached only through reflection.
     */
    private static Class<?> portalClass;
    private static Class<?> portalApiClass;
    private static Class<?> chunkLoaderClass;
    private static Class<?> dimChunkPosClass;
    private static Class<?> dQuaternionClass;

    /**
     * Concurrent map, because profiles may be filled from more than one thread.
     */
    private static final Map<ResourceLocation, PortalProfile> PROFILE_CACHE = new ConcurrentHashMap<>();
    /**
     * Active chunk loaders, keyed TARDIS id -> slot key -> live loader object.
     * Flight loaders use the slot key {@code "<playerUUID>@flight"}.
     */
    private static final Map<UUID, Map<String, Object>> ACTIVE_LOADERS;

    /** Dimension and chunk the flight view of a TARDIS is anchored to. */
    private record FlightView(ResourceKey<Level> dimension, int x, int z) {}
    /**
     * x and z are chunk coordinates, not block coordinates.
     */
    private static final Map<UUID, FlightView> FLIGHT_VIEWS;

    /**
     * Re-registers the pilot's flight chunk loader at the flight view chunk (radius at least 5)
     * and loads the 3x3 chunks around it. Does nothing when no view is set or the view is in
     * another dimension.
     */
    private static void installFlightLoader(ServerLevel level, ServerPlayer pilot, UUID tardisId) {
        FlightView view = FLIGHT_VIEWS.get(tardisId);
        // Loaders are placed only when the view is in the level's own dimension.
        if (view == null || level == null || !view.dimension.equals(level.dimension())) {
            return;
        }
        try {
            String slot = pilot.getUUID() + "@flight";
            Map<String, Object> slots = ACTIVE_LOADERS.computeIfAbsent(tardisId, k -> new ConcurrentHashMap<>());
            // The old loader is removed and detached first, so a pilot never holds two flight
            // loaders for one TARDIS.
            Object previous = slots.remove(slot);
            if (previous != null) {
                detachChunkLoader(pilot, previous);
            }
            // The radius is floored at 5: a configured 2 becomes 5, and 8 stays 8.
            int radius = Math.max(5, TardisConfig.PORTAL_CHUNK_LOAD_RADIUS.get());
            // FlightView holds chunk coordinates, and the shift turns them into block coordinates.
            // Chunk -2 becomes block -32, which ChunkPos maps back to -2. Y is arbitrary because
            // ChunkPos ignores it.
            BlockPos anchor = new BlockPos(view.x << 4, 64, view.z << 4);
            Object loader = newChunkLoader(level.dimension(), anchor, radius);
            invokeStatic(portalApiClass, "addChunkLoaderForPlayer", new Class[]{ServerPlayer.class, chunkLoaderClass}, pilot, loader);
            // The slot is stored only after registration succeeds. If registration throws, the
            // slot stays empty and the old loader is already gone.
            slots.put(slot, loader);

            // Load the chunks around the view right away.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    level.getChunk(view.x + dx, view.z + dz);
                }
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Could not move flight chunk loader for {}: {}", tardisId, t.getMessage());
        }
    }

    private static void detachFlightLoader(@Nullable MinecraftServer server, UUID tardisId) {
        Map<String, Object> slots = ACTIVE_LOADERS.get(tardisId);
        if (slots == null) {
            return;
        }
        String suffix = "@flight";
        // This drops the flight slots of every pilot of this TARDIS, not just one. With a null
        // server, each loader is detached with a null player.
        slots.entrySet().removeIf(entry -> {
            if (entry.getKey() != null && entry.getKey().endsWith(suffix)) {
                ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(loaderSlotPlayer(entry.getKey()));
                detachChunkLoader(player, entry.getValue());
                return true;
            }
            return false;
        });
    }

    /**
     * Unlike the flight loader, this uses the configured radius without the floor of 5.
     */
    private static Object newChunkLoader(ResourceKey<Level> dimension, BlockPos anchor) throws Exception {
        return newChunkLoader(dimension, anchor, TardisConfig.PORTAL_CHUNK_LOAD_RADIUS.get());
    }

    /** Same as {@link #newChunkLoader(ResourceKey, BlockPos)} but with an explicit radius. */
    private static Object newChunkLoader(ResourceKey<Level> dimension, BlockPos anchor, int radius) throws Exception {
        Constructor<?> dimPosCtor = dimChunkPosClass.getConstructor(ResourceKey.class, ChunkPos.class);
        Object dimChunkPos = dimPosCtor.newInstance(dimension, new ChunkPos(anchor));
        Constructor<?> loaderCtor = chunkLoaderClass.getConstructor(dimChunkPosClass, int.class);
        return loaderCtor.newInstance(dimChunkPos, radius);
    }

    private static Object newPortal(ServerLevel level) throws Exception {
        Object entityType = getEntityType();
        Constructor<?> ctor;
        // The constructor taking Level is tried first, then the one taking LevelAccessor.
        try {
            ctor = portalClass.getConstructor(EntityType.class, Level.class);
        } catch (NoSuchMethodException ex) {
            ctor = portalClass.getConstructor(EntityType.class, LevelAccessor.class);
        }
        return ctor.newInstance(entityType, level);
    }

    private static AABB portalArea(BlockPos pos, Direction modelFacing, Direction portalFacing, PortalProfile profile) {
        return portalArea(pos, modelFacing, portalFacing, profile, Vec3.ZERO);
    }

    /**
     * Portal trigger box centred on {@link #portalCenter}, spanning the profile width along the
     * portal's right axis. {@code gridWorldShift} moves the centre in world X/Z.
     */
    private static AABB portalArea(BlockPos pos,
                                   Direction modelFacing,
                                   Direction portalFacing,
                                   PortalProfile profile,
                                   Vec3 gridWorldShift) {
        // The centre is placed with modelFacing while the extent follows portalFacing; the two may
        // differ.
        Vec3 center = portalCenter(pos, modelFacing, false, profile, gridWorldShift);
        double halfW = profile.width() / 2.0;
        double halfH = profile.height() / 2.0;
        Direction right = portalFacing.getClockWise();
        // Only the right axis's X or Z step is non-zero, so the box is flat along the portal
        // normal. Width 2 facing NORTH (right = EAST) gives dx 1 and dz 0.
        double dx = Math.abs(right.getStepX()) * halfW;
        double dz = Math.abs(right.getStepZ()) * halfW;
        return new AABB(
            center.x - dx, center.y - halfH, center.z - dz,
            center.x + dx, center.y + halfH, center.z + dz);
    }

    /** Portal centre for a non-diagonal entry without grid shift. */
    private static Vec3 portalCenter(BlockPos pos, Direction facing, PortalProfile profile) {
        return portalCenter(pos, facing, false, profile, Vec3.ZERO);
    }

    /** @param diagonal true for diagonal entries */
    private static Vec3 portalCenter(BlockPos pos, Direction facing, boolean diagonal, PortalProfile profile) {
        return portalCenter(pos, facing, diagonal, profile, Vec3.ZERO);
    }

    /**
     * @param gridWorldShift world X/Z offset added to the centre, or {@link Vec3#ZERO} for none
     */
    private static Vec3 portalCenter(BlockPos pos, Direction facing, boolean diagonal, PortalProfile profile, Vec3 gridWorldShift) {
        Vec3 offset = modelPointToWorldOffset(
            profile.offsetX(), profile.offsetY(), profile.offsetZ(),
            TardisRotation.yawDegrees(facing, diagonal));
        // The +0.5 centres on the block in X and Z; Y starts at the block's bottom face.
        return new Vec3(
            pos.getX() + 0.5 + offset.x + gridWorldShift.x,
            pos.getY() + offset.y,
            pos.getZ() + 0.5 + offset.z + gridWorldShift.z);
    }

    /** Rotates a model-space point by the facing's yaw. */
    private static Vec3 modelPointToWorldOffset(double mx, double my, double mz, Direction facing) {
        return TardisRotation.modelPointToWorldOffset(mx, my, mz, facing.toYRot());
    }

    /** Rotates a model-space point by the given yaw in degrees. */
    private static Vec3 modelPointToWorldOffset(double mx, double my, double mz, float yawDeg) {
        return TardisRotation.modelPointToWorldOffset(mx, my, mz, yawDeg);
    }

    /**
     * Model directions are authored for NORTH. For example, model EAST seen with facing WEST
     * becomes NORTH. Vertical directions and vertical facings pass through unchanged.
     */
    private static Direction rotateModelDirection(Direction modelDirection, Direction facing) {
        if (modelDirection.getAxis().isVertical()) {
            return modelDirection;
        }
        return switch (facing) {
            case SOUTH -> modelDirection.getOpposite();
            case WEST -> modelDirection.getCounterClockWise();
            case EAST -> modelDirection.getClockWise();
            case NORTH -> modelDirection;
            default -> modelDirection;
        };
    }

    private static double yawRotationDegrees(Direction sourceFacing, Direction destFacing) {
        return yawRotationBetween(sourceFacing.toYRot(), destFacing.toYRot());
    }

    /** Yaw delta between two body facings, normalised to [0, 360). */
    private static double yawRotationBetween(float sourceYaw, float destYaw) {
        // Java's % keeps the dividend's sign, so 360 is added before the second modulo. Source
        // NORTH (180) to dest NORTH (180) gives 180; a raw -90 becomes 270.
        double deg = (sourceYaw + 180.0F) - destYaw;
        return (((deg % 360) + 360) % 360);
    }

    @Nullable
    public static UUID tardisIdFromPortalTag(String tag) {
        // Tags look like gallifreys_legacy:<uuid> or gallifreys_legacy:<uuid>:<leaf>. Anything
        // else, or a malformed UUID, returns null.
        if (tag == null || !tag.startsWith("gallifreys_legacy:")) {
            return null;
        }
        // The + 1 also skips the colon after the prefix.
        String rest = tag.substring("gallifreys_legacy".length() + 1);
        int leafSep = rest.indexOf(':');
        String uuidPart = leafSep >= 0 ? rest.substring(0, leafSep) : rest;
        try {
            return UUID.fromString(uuidPart);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static Object createDiagonalPortal(ServerLevel from, ResourceKey<Level> destDim, float yawDeg,
                                               PortalProfile profile, Vec3 center, Vec3 destPos,
                                               @Nullable Object rotation) throws Exception {
        Object portal = newPortal(from);
        // Portal plane normal from the yaw.
        double rad = Math.toRadians(yawDeg);
        // yaw 0 gives normal (0, 0, 1) and axisW (1, 0, 0). yaw 45 gives normal (-0.707, 0, 0.707)
        // and axisW (0.707, 0, 0.707).
        Vec3 normal = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));

        // Width axis lies horizontal and perpendicular to the normal; height axis points up.
        Vec3 axisW = new Vec3(normal.z, 0.0, -normal.x);
        Vec3 axisH = new Vec3(0.0, 1.0, 0.0);

        tryInvoke(portal, "setOrientationAndSize",
            new Class<?>[]{Vec3.class, Vec3.class, double.class, double.class},
            axisW, axisH, profile.width(), profile.height());
        tryInvoke(portal, "setOriginPos", new Class<?>[]{Vec3.class}, center);
        Method setTransform = findStatic(portalApiClass, "setPortalTransformation",
            portalClass, ResourceKey.class, Vec3.class, dQuaternionClass, double.class);
        // When no setPortalTransformation is found, the destination, rotation and scale 1.0 are
        // not applied.
        if (setTransform != null) {
            setTransform.invoke(null, portal, destDim, destPos, rotation, 1.0D);
        }
        return portal;
    }

    /**
     * Rotation quaternion about the Y axis by {@code degrees}; null for no rotation or when it
     * cannot be built.
     */
    @Nullable
    private static Object yawQuaternion(double degrees) {
        // Null stands for identity rotation, and 360 is treated like 0. Only exact values match.
        if (degrees == 0.0 || degrees == 360.0) {
            return null;
        }
        try {
            Method rot = dQuaternionClass.getMethod("rotationByDegrees", Vec3.class, double.class);
            return rot.invoke(null, new Vec3(0, 1, 0), degrees);
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("DQuaternion.rotationByDegrees unavailable ({}). Falling back to identity rotation.", t.getMessage());
            return null;
        }
    }

    /**
     * Only profiles read from the geo are cached. A model with no usable bones is re-read on every
     * call and gets the configured profile.
     */
    private static PortalProfile geoProfile(ResourceLocation geo) {
        PortalProfile cached = PROFILE_CACHE.get(geo);
        if (cached != null) {
            return cached;
        }
        PortalProfile profile = readGeckoGeoProfile(geo);
        if (profile != null) {
            TardisMod.LOGGER.debug("TARDIS portal profile for {}: width={}, height={}, offset=({}, {}, {}), modelNormal={}",
                geo, profile.width(), profile.height(), profile.offsetX(), profile.offsetY(), profile.offsetZ(), profile.modelNormal());
            PROFILE_CACHE.put(geo, profile);
            return profile;
        }
        return configuredProfile();
    }

    /**
     * Read the Gecko .geo.json model for {@code geo} and derive a portal profile from its portal
     * or door bones; null when none can be derived.
     */
    private static PortalProfile readGeckoGeoProfile(ResourceLocation geo) {
        try {
            // Prefer the composed geo; fall back to the raw host geo.
            JsonObject root = null;
            try {
                root = TardisDoorsGeoComposer.composeMergedJson(geo);
            } catch (Throwable composeFailed) {
                TardisMod.LOGGER.warn("Geo compose failed for {} ({}); falling back to raw host geo",
                    geo, composeFailed.toString());
            }
            if (root == null) {
                root = TardisDoorsGeoComposer.loadGeoJsonPublic(geo);
                if (root == null) {
                    return null;
                }
            }

            JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
            if (geometries == null || geometries.isEmpty()) {
                return null;
            }

            // Bones are merged by name across all geometries: later parent, pivot and rotation
            // values replace earlier ones, and cubes accumulate. Nameless bones share the ""
            // entry.
            Map<String, BoneInfo> bonesByName = new HashMap<>();
            for (JsonElement geometryEl : geometries) {
                JsonObject geometry = geometryEl.getAsJsonObject();
                JsonArray bones = geometry.getAsJsonArray("bones");
                if (bones == null) {
                    continue;
                }
                for (JsonElement boneEl : bones) {
                    JsonObject bone = boneEl.getAsJsonObject();
                    String name = bone.has("name") ? bone.get("name").getAsString() : "";
                    String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
                    BoneInfo info = bonesByName.computeIfAbsent(name, BoneInfo::new);
                    if (parent != null) {
                        info.parent = parent;
                    }
                    if (bone.has("pivot")) {
                        info.pivot = vec3Array(bone.getAsJsonArray("pivot"));
                    }
                    if (bone.has("rotation")) {
                        info.rotation = vec3Array(bone.getAsJsonArray("rotation"));
                    }
                    JsonArray cubes = bone.getAsJsonArray("cubes");
                    if (cubes != null) {
                        for (JsonElement cubeEl : cubes) {
                            addCube(info.bounds, cubeEl.getAsJsonObject());
                        }
                    }
                }
            }

            Bounds portal = new Bounds();
            Bounds door = new Bounds();
            Bounds doorLeft = new Bounds();
            Bounds doorRight = new Bounds();
            for (BoneInfo bone : bonesByName.values()) {
                if (!bone.bounds.hasValues()) {
                    continue;
                }
                Bounds resolved = applyParentRotations(bone, bonesByName);
                // A bone classed as a portal bone is never also counted as a door bone.
                if (isPortalBone(bone, bonesByName)) {
                    portal.union(resolved);
                } else if (isDoorBone(bone, bonesByName)) {
                    door.union(resolved);
                    if (isDoorSideBone(bone, bonesByName, "door_left")) {
                        doorLeft.union(resolved);
                    } else if (isDoorSideBone(bone, bonesByName, "door_right")) {
                        doorRight.union(resolved);
                    }
                }
            }

            // Without a portal bone the door bone bounds size the portal.
            boolean havePortal = portal.hasValues();
            boolean haveDoor = door.hasValues();
            if (!havePortal && !haveDoor) {
                TardisMod.LOGGER.debug("Geo {} has no portal/door bone; falling back to configured defaults.", geo);
                return null;
            }

            // Interior door variants with door bones are sized from the doors.
            boolean interiorVariant = TardisDoorsGeoComposer.isInteriorDoorVariant(geo);
            // Interior door variants with door bones size from the doors; otherwise a portal bone
            // wins over door bones. An interior variant without door bones still sizes from its
            // portal bone.
            Bounds sizingSource = interiorVariant && haveDoor ? door : havePortal ? portal : door;
            // Model units are pixels (16 per block) and model X is negated for the offset. For
            // example, minX -4 and maxX 12 give width 1.0 and offsetX -0.25.
            double width = (sizingSource.maxX - sizingSource.minX) / 16.0;
            double height = (sizingSource.maxY - sizingSource.minY) / 16.0;
            double offsetX = -(sizingSource.minX + sizingSource.maxX) / 32.0;
            double offsetY = (sizingSource.minY + sizingSource.maxY) / 32.0;
            double sizingCentreZ = (sizingSource.minZ + sizingSource.maxZ) / 32.0;
            // The normal follows the side of Z the sizing box centre lies on; a centre of exactly
            // 0 counts as NORTH.
            Direction modelNormal = sizingCentreZ > 0.0 ? Direction.SOUTH : Direction.NORTH;
            // Interior door variants face the opposite way.
            if (TardisDoorsGeoComposer.isInteriorDoorVariant(geo)) {
                modelNormal = modelNormal == Direction.SOUTH ? Direction.NORTH : Direction.SOUTH;
            }
            // A NORTH normal takes the door's max Z as its inner face and a SOUTH normal takes its
            // min Z.
            double doorInnerFace = modelNormal == Direction.NORTH ? door.maxZ / 16.0 : door.minZ / 16.0;
            double depthPlane;
            if (interiorVariant && haveDoor) {
                // Interior doors take height, vertical centre and depth from the doors mount when present.
                TardisDoorsGeoComposer.DoorsMount mount = TardisDoorsGeoComposer.doorsMountOf(geo);
                TardisDoorsGeoComposer.TemplateMetrics tm =
                    TardisDoorsGeoComposer.metricsOf(TardisDoorsGeoComposer.doorsGeoFor(geo));
                if (mount != null) {
                    // Panel height is the template height times the mount Y scale, in blocks.
                    // Setting offsetY to anchorY plus half that height puts the panel's bottom
                    // edge at the anchor.
                    double panelH = tm.height() * mount.scaleY() / 16.0;
                    if (panelH > 0.0) height = panelH;
                    offsetY = mount.anchorY() / 16.0 + height / 2.0;
                    depthPlane = interiorPortalWallPlaneZ(mount, tm);
                } else {
                    depthPlane = doorInnerFace;
                }
            } else if (havePortal) {
                depthPlane = (portal.minZ + portal.maxZ) / 32.0;
            } else {
                depthPlane = doorInnerFace;
            }
            // Shift the plane by the configured depth offset, towards +Z for a north-facing normal.
            double out = modelNormal == Direction.NORTH ? 1.0 : -1.0;
            // With depthPlane 0.5, a configured offset of 0.1 and a NORTH normal, offsetZ is 0.6;
            // a SOUTH normal gives 0.4.
            double offsetZ = depthPlane + out * TardisConfig.PORTAL_DEPTH_OFFSET.get();
            if (width <= 0.0) {
                width = TardisConfig.PORTAL_WIDTH.get();
            }
            if (height <= 0.0) {
                height = TardisConfig.PORTAL_HEIGHT.get();
            }
            if (havePortal && (!interiorVariant || !haveDoor)) {
                TardisMod.LOGGER.debug("Geo {} uses dedicated portal bone for portal sizing.", geo);
            } else {
                TardisMod.LOGGER.debug("Geo {} has no portal bone; deriving portal from door bone bounds.", geo);
            }

            // Per-leaf widths and offsets; without leaf bones each leaf takes half the width.
            boolean haveLeftLeaf = doorLeft.hasValues();
            boolean haveRightLeaf = doorRight.hasValues();
            double leftWidth;
            double leftOffsetX;
            double rightWidth;
            double rightOffsetX;
            if (haveLeftLeaf && haveRightLeaf) {
                leftWidth = (doorLeft.maxX - doorLeft.minX) / 16.0;
                leftOffsetX = -(doorLeft.minX + doorLeft.maxX) / 32.0;
                rightWidth = (doorRight.maxX - doorRight.minX) / 16.0;
                rightOffsetX = -(doorRight.minX + doorRight.maxX) / 32.0;
            } else if (haveLeftLeaf) {
                leftWidth = (doorLeft.maxX - doorLeft.minX) / 16.0;
                leftOffsetX = -(doorLeft.minX + doorLeft.maxX) / 32.0;
                rightWidth = 0;
                rightOffsetX = 0;
            } else if (haveRightLeaf) {
                rightWidth = (doorRight.maxX - doorRight.minX) / 16.0;
                rightOffsetX = -(doorRight.minX + doorRight.maxX) / 32.0;
                leftWidth = 0;
                leftOffsetX = 0;
            } else {
                // Because X is negated, the left leaf sits at +width/4. With width 2 and offsetX
                // 0, the left leaf is at 0.5, the right at -0.5, and each is 1.0 wide.
                leftWidth = rightWidth = width / 2.0;
                leftOffsetX = offsetX + width / 4.0;
                rightOffsetX = offsetX - width / 4.0;
            }
            // Only the two-leaf case falls back to half width. A single leaf keeps zero width on
            // the missing side.
            if (haveLeftLeaf && haveRightLeaf) {
                if (leftWidth <= 0.0) {
                    leftWidth = width / 2.0;
                }
                if (rightWidth <= 0.0) {
                    rightWidth = width / 2.0;
                }
            }
            return new PortalProfile(width, height, offsetX, offsetY, offsetZ, modelNormal,
                leftWidth, leftOffsetX, rightWidth, rightOffsetX);
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Failed to read TARDIS geo {} for portal sizing: {}", geo, t.getMessage());
            return null;
        }
    }

    /**
     * Sizes are in blocks. Offsets are model-space positions that portalCenter rotates by yaw.
     */
    record PortalProfile(
        double width,
        double height,
        double offsetX,
        double offsetY,
        double offsetZ,
        Direction modelNormal,
        double leftWidth,
        double leftOffsetX,
        double rightWidth,
        double rightOffsetX
    ) {
        /** Profile narrowed to one door leaf's width and X offset. */
        PortalProfile leafProfile(boolean leftSide) {
            // All four leaf fields are kept, so the narrowed profile can still produce either
            // leaf.
            return new PortalProfile(
                leftSide ? leftWidth : rightWidth,
                height,
                leftSide ? leftOffsetX : rightOffsetX,
                offsetY,
                offsetZ,
                modelNormal,
                leftWidth,
                leftOffsetX,
                rightWidth,
                rightOffsetX
            );
        }

        /** Takes the size and leaf layout of {@code aperture}, keeping this profile's X offset, bottom edge and depth. */
        PortalProfile sizedLike(PortalProfile aperture) {
            // Example: offsetY 1.0 with height 2.0 puts the bottom at 0; an aperture of height 3
            // then centres at 1.5. With doorDx 0.2, an aperture left leaf at 0.5 moves to 0.7.
            double doorDx = offsetX() - aperture.offsetX();
            double apertureBottom = offsetY() - height() / 2.0;
            return new PortalProfile(
                aperture.width(),
                aperture.height(),
                offsetX(),
                apertureBottom + aperture.height() / 2.0,
                offsetZ(),
                modelNormal(),
                aperture.leftWidth(),
                aperture.leftOffsetX() + doorDx,
                aperture.rightWidth(),
                aperture.rightOffsetX() + doorDx
            );
        }
    }

    /**
     * Holds a bone's data merged across every geometry entry with the same name.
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
}
