package com.garnelia.gallifreyslegacy.portal;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.portal.Portal;

public final class TardisPortalManager {

    public enum DoorLeaf {
        LEFT,
        RIGHT;

        /**
         * LEFT maps to the left leaf bone and RIGHT to the right one.
         */
        public boolean isLeftBone() {
            return this == LEFT;
        }

        public static DoorLeaf fromOpenLeft(boolean openLeft) {
            return openLeft ? LEFT : RIGHT;
        }
    }

    /**
     * Per-model portal geometry: the full aperture plus the widths and lateral offsets of the
     * left and right leaf bones.
     */
    record PortalProfile(double width, double height, double offsetX, double offsetY,
                         double offsetZ, Direction modelNormal,
                         double leftWidth, double leftOffsetX,
                         double rightWidth, double rightOffsetX) {
        PortalProfile leafProfile(boolean leftBone) {
            // Only the width and lateral offset become the chosen leaf's. The leaf fields are
            // carried over unchanged, so the result can still be split by leaf or passed to
            // sizedLike.
            return new PortalProfile(leftBone ? leftWidth : rightWidth, height,
                    leftBone ? leftOffsetX : rightOffsetX, offsetY, offsetZ, modelNormal,
                    leftWidth, leftOffsetX, rightWidth, rightOffsetX);
        }

        /**
         * The aperture's size, placed at this profile's lateral offset and depth and standing
         * on this profile's bottom edge; the leaf offsets move along with it.
         */
        PortalProfile sizedLike(PortalProfile aperture) {
            // Worked example: this profile has offsetX 0.3, offsetY 1.0 and height 2.0, and the
            // aperture has offsetX 0.0 and height 2.5. Then dx is 0.3 and the bottom is 0.0. The
            // result has offsetY 1.25 and offsetX 0.3, and both leaf offsets are moved by 0.3.
            double dx = offsetX() - aperture.offsetX();
            double bottom = offsetY() - height() / 2.0;
            return new PortalProfile(aperture.width(), aperture.height(),
                    offsetX(), bottom + aperture.height() / 2.0, offsetZ(), modelNormal(),
                    aperture.leftWidth(), aperture.leftOffsetX() + dx,
                    aperture.rightWidth(), aperture.rightOffsetX() + dx);
        }
    }

    // ─── IMMEDIATE PORTALS ────────────────────────────────────────────────

    private static Class<?> portalClass;
    private static Class<?> portalApiClass;
    private static Class<?> dQuaternionClass;

    /**
     * Client cache of live portal entities keyed by tag, so render-portal lookups can skip
     * scanning the level's entities; a dead or missing entry falls back to the scan.
     */
    private static final Map<String, Entity> CLIENT_RENDER_PORTAL_CACHE;

    /** Resolved instance methods keyed by class, method name and parameter types. */
    private static final ConcurrentHashMap<String, Method> INVOKE_CACHE;

    @Nullable
    private static EntityType<Entity> cachedPortalEntityType;

    record ProfilePair(PortalProfile exterior, PortalProfile interior) {}

    private static PortalProfile configuredProfile() {
        double w = TardisConfig.PORTAL_WIDTH.get();
        // Each leaf is half the width and centred on its own half. With w = 1.0 the left leaf is
        // 0.5 wide at offset +0.25 and the right leaf is 0.5 wide at -0.25. offsetY is half the
        // height, so the bottom edge sits at 0.
        return new PortalProfile(w, TardisConfig.PORTAL_HEIGHT.get(), 0.0,
                TardisConfig.PORTAL_HEIGHT.get() / 2.0, -0.5 + TardisConfig.PORTAL_DEPTH_OFFSET.get(),
                Direction.NORTH, w / 2.0, w / 4.0, w / 2.0, -w / 4.0);
    }

    private static String portalTag(TardisData data) {
        return portalTag(data.id());
    }

    private static String portalTag(UUID tardisId) {
        // Every other tag starts with this prefix followed by a suffix, such as ":left",
        // ":left:entry" or ":vestibule".
        return "gallifreys_legacy:" + tardisId;
    }

    private static String portalLeafTag(UUID tardisId, DoorLeaf leaf) {
        return portalTag(tardisId) + ":" + leaf.name().toLowerCase();
    }

    private static String portalEntryTag(UUID tardisId) {
        return portalTag(tardisId) + ":entry";
    }

    private static String portalEntryTag(UUID tardisId, DoorLeaf leaf) {
        return portalLeafTag(tardisId, leaf) + ":entry";
    }

    private static String portalVestibuleTag(UUID tardisId) {
        return portalTag(tardisId) + ":vestibule";
    }

    private static String portalVestibuleLeafTag(UUID tardisId, DoorLeaf leaf) {
        return portalLeafTag(tardisId, leaf) + ":vestibule";
    }

    /**
     * These are the three tags one leaf can own: leaf, entry and vestibule.
     */
    private static List<String> leafPortalTags(UUID tardisId, DoorLeaf leaf) {
        return List.of(portalLeafTag(tardisId, leaf), portalEntryTag(tardisId, leaf),
                portalVestibuleLeafTag(tardisId, leaf));
    }

    // With a tucked doorway the exterior end of a leaf is its entry portal.
    private static List<String> exteriorBoundPortalTags(UUID tardisId, DoorLeaf leaf, TardisData data) {
        // A null data is treated as not tucked.
        if (data != null && data.tuckedDoorway()) {
            return List.of(portalEntryTag(tardisId, leaf));
        }
        return List.of(portalLeafTag(tardisId, leaf));
    }

    private static String exteriorFollowTag(TardisData data, DoorLeaf leaf) {
        // data must be non-null here, unlike exteriorBoundPortalTags.
        if (data.tuckedDoorway()) {
            return portalEntryTag(data.id(), leaf);
        }
        return portalLeafTag(data.id(), leaf);
    }

    @Nullable
    private static Entity findExteriorFollowPortal(Level level, UUID tardisId, DoorLeaf leaf, Vec3 center) {
        // Cached entries are tried in the same order as the scan, entry first and leaf second,
        // because with a tucked doorway the entry portal is the exterior end. A dead cached entity
        // falls through to the scan and is not returned.
        Entity cached = CLIENT_RENDER_PORTAL_CACHE.get(portalEntryTag(tardisId, leaf));
        if (cached == null || !cached.isAlive()) {
            cached = CLIENT_RENDER_PORTAL_CACHE.get(portalLeafTag(tardisId, leaf));
        }
        if (cached != null && cached.isAlive()) {
            return cached;
        }
        Entity entry = findClientRenderPortal(level, portalEntryTag(tardisId, leaf), center);
        if (entry != null) {
            return entry;
        }
        return findClientRenderPortal(level, portalLeafTag(tardisId, leaf), center);
    }

    private static String getPortalTag(Entity entity) {
        if (entity instanceof Portal portal) {
            String tag = portal.portalTag;
            // This never returns null; non-portal entities and portals without a tag give the
            // empty string.
            return tag == null ? "" : tag;
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private static EntityType<Entity> getEntityType() throws Exception {
        // The value is read from the static ENTITY_TYPE field once and then reused. Two first
        // calls on different threads may both read it. This needs portalClass to be set; a null
        // class throws here.
        if (cachedPortalEntityType != null) {
            return cachedPortalEntityType;
        }
        Field field = portalClass.getField("ENTITY_TYPE");
        cachedPortalEntityType = (EntityType<Entity>) field.get(null);
        return cachedPortalEntityType;
    }

    @Nullable
    private static Method findStatic(Class<?> owner, String name, Class<?>... sig) {
        // A null owner or a missing method gives null, so callers can skip an optional API instead
        // of failing.
        if (owner == null) {
            return null;
        }
        try {
            Method m = owner.getMethod(name, sig);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object invokeStatic(Class<?> owner, String method, Class<?>[] sig, Object... args) throws Exception {
        // Unlike invoke, this lookup is not cached and any failure propagates.
        Method m = owner.getMethod(method, sig);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static Object invoke(Object target, String method, Class<?>[] sig, Object... args) throws Exception {
        Class<?> type = target.getClass();
        // The key uses the runtime class and the parameter type names, so overloads and subclasses
        // get separate entries. For example,
        // "some.Portal#setOriginPos,net.minecraft.world.phys.Vec3".
        String key = invokeKey(type, method, sig);
        Method cached = INVOKE_CACHE.get(key);
        if (cached == null) {
            cached = type.getMethod(method, sig);
            cached.setAccessible(true);
            // If two threads resolve the same key at once, both end up invoking the Method that
            // was stored first.
            Method raced = INVOKE_CACHE.putIfAbsent(key, cached);
            if (raced != null) {
                cached = raced;
            }
        }
        return cached.invoke(target, args);
    }

    private static String invokeKey(Class<?> type, String method, Class<?>[] sig) {
        // The 16 characters per parameter only presize the builder; longer names still fit.
        StringBuilder key = new StringBuilder(type.getName().length() + method.length() + sig.length * 16);
        key.append(type.getName()).append('#').append(method);
        for (Class<?> param : sig) {
            key.append(',').append(param.getName());
        }
        return key.toString();
    }

    private static boolean tryInvoke(Object target, String method, Class<?>[] sig, Object... args) {
        try {
            invoke(target, method, sig, args);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Nullable
    private static Object readField(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        // This walks declared fields up the class chain, so private and inherited fields are
        // found; Object itself is not searched. Any failure other than a missing field returns
        // null, the same as a field holding null.
        while (type != null && type != Object.class) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    private static boolean trySet(Object target, String fieldName, Object value) {
        try {
            // getField only sees public fields, though inherited ones count.
            Field field = target.getClass().getField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static final class BoneInfo {
        final String name;
        String parent;
        /**
         * The parent, pivot and rotation stay null until they are set; the bounds start empty.
         */
        double[] pivot;
        double[] rotation;
        final Bounds bounds = new Bounds();

        BoneInfo(String name) {
            this.name = name;
        }
    }

    private static final class Bounds {
        /**
         * Starting at the infinities lets the first include set every bound. Until then, hasValues
         * reports false.
         */
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;

        /**
         * The first corner is taken as the minimum and the second as the maximum. Passing them
         * swapped widens the box wrongly instead of reordering it.
         */
        private void include(double x1, double y1, double z1, double x2, double y2, double z2) {
            minX = Math.min(minX, x1);
            minY = Math.min(minY, y1);
            minZ = Math.min(minZ, z1);
            maxX = Math.max(maxX, x2);
            maxY = Math.max(maxY, y2);
            maxZ = Math.max(maxZ, z2);
        }

        private void union(Bounds other) {
            // Empty bounds are skipped and leave this one unchanged.
            if (other.hasValues()) {
                include(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
            }
        }

        private boolean hasValues() {
            return minX != Double.POSITIVE_INFINITY;
        }
    }

    /** Public access to the private static portal helpers for the other portal classes. */
    public static final class Bridge {
        private Bridge() {}

        public static ProfilePair resolveProfiles(TardisData data, ServerLevel interior) {
            return TardisPortalManager.resolveProfiles(data, interior);
        }

        public static PortalProfile shellMainProfile(ResourceLocation exteriorType) {
            return TardisShellPortal.exteriorPortalProfile(exteriorType);
        }

        public static Vec3 portalCenter(BlockPos pos, Direction facing, PortalProfile profile) {
            return TardisPortalManager.portalCenter(pos, facing, profile);
        }

        public static Vec3 portalCenter(BlockPos pos, Direction facing, boolean diagonal,
                PortalProfile profile, Vec3 gridWorldShift) {
            return TardisPortalManager.portalCenter(pos, facing, diagonal, profile, gridWorldShift);
        }

        public static AABB portalArea(BlockPos pos, Direction modelFacing, Direction portalFacing,
                PortalProfile profile) {
            return TardisPortalManager.portalArea(pos, modelFacing, portalFacing, profile);
        }

        public static AABB portalArea(BlockPos pos, Direction modelFacing, Direction portalFacing,
                PortalProfile profile, Vec3 gridWorldShift) {
            return TardisPortalManager.portalArea(pos, modelFacing, portalFacing, profile, gridWorldShift);
        }

        /** World area of the interior leaf portal: the model-aligned area from
         *  {@link TardisExteriorShapes#interiorPortalWorldArea} when it has one, otherwise the
         *  profile's area moved down by {@code lift}. */
        public static AABB interiorPortalArea(BlockPos pos, Direction facing, Direction portalFacing,
                ResourceLocation geo, PortalProfile leafProfile, double lift) {
            AABB aligned = TardisExteriorShapes.interiorPortalWorldArea(
                    pos, facing, portalFacing, geo, leafProfile.width(), leafProfile.height(),
                    leafProfile.offsetX(), lift);
            // When the model gives no aligned area, the fallback is the profile's box moved down
            // by lift.
            if (aligned != null) return aligned;
            return portalArea(pos, facing, portalFacing, leafProfile).move(0, -lift, 0);
        }

        /** Centre of {@link #interiorPortalArea}. */
        public static Vec3 interiorPortalCenter(BlockPos pos, Direction facing, Direction portalFacing,
                ResourceLocation geo, PortalProfile leafProfile, double lift) {
            return interiorPortalArea(pos, facing, portalFacing, geo, leafProfile, lift).getCenter();
        }

        public static Direction rotateModelDirection(Direction modelDirection, Direction facing) {
            return TardisPortalManager.rotateModelDirection(modelDirection, facing);
        }

        public static double yawRotationBetween(float sourceYaw, float destYaw) {
            return TardisPortalManager.yawRotationBetween(sourceYaw, destYaw);
        }

        @Nullable public static Object yawQuaternion(double degrees) {
            return TardisPortalManager.yawQuaternion(degrees);
        }

        public static Object createPortal(ServerLevel from, ResourceKey<Level> destDim,
                Direction facing, AABB area, Vec3 destPos, @Nullable Object rotation) throws Exception {
            return TardisPortalManager.createPortal(from, destDim, facing, area, destPos, rotation);
        }

        public static Object createPortal(ServerLevel from, ResourceKey<Level> destDim,
                Direction facing, AABB area, Vec3 destPos, @Nullable Object rotation, double scale) throws Exception {
            return TardisPortalManager.createPortal(from, destDim, facing, area, destPos, rotation, scale);
        }

        public static Object createDiagonalPortal(ServerLevel from, ResourceKey<Level> destDim,
                float yawDeg, PortalProfile profile, Vec3 center, Vec3 destPos, @Nullable Object rotation) throws Exception {
            return TardisPortalManager.createDiagonalPortal(from, destDim, yawDeg, profile, center, destPos, rotation);
        }

        public static void configurePortal(Object portal, String tag) {
            TardisPortalManager.configurePortal(portal, tag);
        }

        public static void configurePortal(Object portal, String tag, boolean interactable) {
            TardisPortalManager.configurePortal(portal, tag, interactable);
        }

        public static void registerPortal(ResourceKey<Level> dim, String tag, Object portal) {
            TardisPortalManager.registerPortal(dim, tag, portal);
        }

        public static void reloadPortal(Object portal) throws Exception {
            // Unlike tryInvoke, a missing method or failure here is thrown to the caller.
            TardisPortalManager.invoke(portal, "reloadAndSyncToClientNextTick", new Class[0]);
        }

        public static String portalLeafTag(UUID tardisId, DoorLeaf leaf) {
            return TardisPortalManager.portalLeafTag(tardisId, leaf);
        }

        public static String portalEntryTag(UUID tardisId) {
            return TardisPortalManager.portalEntryTag(tardisId);
        }

        public static String portalEntryTag(UUID tardisId, DoorLeaf leaf) {
            return TardisPortalManager.portalEntryTag(tardisId, leaf);
        }

        public static String portalVestibuleTag(UUID tardisId) {
            return TardisPortalManager.portalVestibuleTag(tardisId);
        }

        public static String portalVestibuleLeafTag(UUID tardisId, DoorLeaf leaf) {
            return TardisPortalManager.portalVestibuleLeafTag(tardisId, leaf);
        }

        public static void removeVestibuleLeafPortals(ServerLevel interior, UUID tardisId, DoorLeaf leaf) {
            TardisPortalManager.removeTaggedPortals(interior, portalVestibuleLeafTag(tardisId, leaf));
        }

        public static void removeEntryLeafPortals(@Nullable ServerLevel exterior,
                @Nullable ServerLevel interior, UUID tardisId, DoorLeaf leaf) {
            String tag = portalEntryTag(tardisId, leaf);
            // Each null level is skipped. The same tag is removed from both dimensions because an
            // entry portal can exist in either.
            if (exterior != null) TardisPortalManager.removeTaggedPortals(exterior, tag);
            if (interior != null) TardisPortalManager.removeTaggedPortals(interior, tag);
        }

        public static void addChunkLoaderForPlayer(ServerPlayer player, ServerLevel interior,
                UUID tardisId, BlockPos anchor) {
            TardisPortalManager.addChunkLoaderForPlayer(player, interior, tardisId, anchor);
        }

        public static void ensureDoorwayChunkLoaders(ServerPlayer player, TardisData data) {
            TardisPortalManager.ensureDoorwayChunkLoaders(player, data);
        }

        public static void removeTaggedPortals(ServerLevel level, String tag) {
            TardisPortalManager.removeTaggedPortals(level, tag);
        }

        @Nullable public static Object findTaggedPortal(ServerLevel level, String tag) {
            return TardisPortalManager.findTaggedPortal(level, tag);
        }

        /** Turns off the portal's default animation, if the portal supports it. */
        public static void disableAnimation(Object portal) {
            TardisPortalManager.tryInvoke(portal, "disableDefaultAnimation", new Class[0]);
        }

        /** Points an already-spawned portal at a new destination and rotation. */
        public static void retarget(Object portal, ResourceKey<Level> destDim, Vec3 destPos,
                @Nullable Object rotation) throws Exception {
            // The default scaling is 1.0 and the client is synced.
            retarget(portal, destDim, destPos, rotation, 1.0);
        }

        public static void retarget(Object portal, ResourceKey<Level> destDim, Vec3 destPos,
                @Nullable Object rotation, double scaling) throws Exception {
            retarget(portal, destDim, destPos, rotation, scaling, true);
        }

        /**
         * Retarget with control over the client sync. With {@code syncToClient} false only the
         * transformation is set; the caller syncs later, for example with {@link #reloadPortal}.
         */
        public static void retarget(Object portal, ResourceKey<Level> destDim, Vec3 destPos,
                @Nullable Object rotation, double scaling, boolean syncToClient) throws Exception {
            Method transform = findStatic(portalApiClass, "setPortalTransformation",
                    portalClass, ResourceKey.class, Vec3.class, dQuaternionClass, double.class);
            // When the API method is missing, the transformation is skipped without an error, but
            // the client sync below still runs.
            if (transform != null) {
                transform.invoke(null, portal, destDim, destPos, rotation, scaling);
            }
            if (syncToClient) {
                tryInvoke(portal, "reloadAndSyncToClientNextTick", new Class[0]);
            }
        }

        /**
         * Yaw rotation tilted by {@code pitchDegrees} about the screen's width axis (reversed,
         * then turned by the yaw). Below 0.05 degrees of pitch the plain yaw is returned.
         *
         * @param screenWidth the screen's width axis; when missing or zero the X axis is used.
         * @return the composed quaternion, the yaw alone if the pitch cannot be built, or
         *     {@code null} if the quaternion API is missing.
         */
        @Nullable
        public static Object viewQuaternion(double yawDegrees, double pitchDegrees,
                Vec3 screenWidth) {
            Object yaw = yawQuaternion(yawDegrees);
            // Below 0.05 degrees of pitch the yaw is returned without building the pitch; this
            // includes a null yaw.
            if (Math.abs(pitchDegrees) < 0.05) return yaw;
            try {
                Method rot = dQuaternionClass.getMethod("rotationByDegrees", Vec3.class, double.class);
                Vec3 axisRight = new Vec3(1, 0, 0);
                if (screenWidth != null && screenWidth.lengthSqr() > 1.0E-8) {
                    // The axis is reversed so that positive pitch tilts the view in the direction
                    // callers expect along the given width axis.
                    axisRight = screenWidth.normalize().scale(-1.0);
                }
                if (yaw != null) {
                    // The pitch axis is turned by the yaw so that the tilt happens about the
                    // screen's width axis after the yaw, not the world X axis.
                    Method rotate = dQuaternionClass.getMethod("rotate", Vec3.class);
                    Object rotated = rotate.invoke(yaw, axisRight);
                    if (rotated instanceof Vec3 v) axisRight = v;
                }
                Object pitch = rot.invoke(null, axisRight, pitchDegrees);
                // With no yaw quaternion the pitch alone is returned, tilted about the unrotated
                // axis.
                if (yaw == null) return pitch;
                // Hamilton product pitch∘yaw (apply yaw first, then pitch).
                Method mul = dQuaternionClass.getMethod("hamiltonProduct", dQuaternionClass);
                // The order matters because the product is not commutative: pitch times yaw
                // applies the yaw first. Swapping the operands tilts about the unrotated axis.
                return mul.invoke(pitch, yaw);
            } catch (Throwable ignored) {
                return yaw;
            }
        }

        /**
         * Makes a portal display-only: not teleportable, not interactable, no cross-portal
         * collision; the entity itself gets no physics and is invulnerable.
         */
        public static void silenceDisplay(Object portal) {
            // The setter and the public field are both tried, so the flag is applied whichever one
            // the portal exposes. Each failure is ignored on its own.
            tryInvoke(portal, "setTeleportable", new Class[]{boolean.class}, false);
            trySet(portal, "teleportable", false);
            tryInvoke(portal, "setInteractable", new Class[]{boolean.class}, false);
            trySet(portal, "interactable", false);
            tryInvoke(portal, "setCrossPortalCollisionEnabled", new Class[]{boolean.class}, false);
            trySet(portal, "crossPortalCollisionEnabled", false);
            if (portal instanceof Entity entity) {
                entity.noPhysics = true;
                entity.setInvulnerable(true);
            }
        }

        /**
         * Sets the portal's origin, plane axes and size, then moves the entity to the origin.
         */
        public static void placeSurface(Object portal, Vec3 localOrigin, Vec3 axisW, Vec3 axisH,
                double width, double height) {
            tryInvoke(portal, "setOriginPos", new Class[]{Vec3.class}, localOrigin);
            tryInvoke(portal, "setOrientationAndSize",
                    new Class[]{Vec3.class, Vec3.class, double.class, double.class},
                    axisW, axisH, width, height);
            if (portal instanceof Entity entity) {
                // The entity is moved to the origin as well, so its position matches the new
                // surface. Both calls before this fail silently.
                entity.setPos(localOrigin.x, localOrigin.y, localOrigin.z);
            }
        }

        /**
         * Gives the portal an axis-aligned shape over {@code size}, facing {@code planeNormal}.
         */
        public static void applyShape(Object portal, Direction planeNormal, AABB size) throws Exception {
            Method orthodox = findStatic(portalApiClass, "setPortalOrthodoxShape",
                    portalClass, Direction.class, AABB.class);
            // If the portal API has no such method, the portal keeps its current shape.
            if (orthodox != null) orthodox.invoke(null, portal, planeNormal, size);
        }
    }

}
