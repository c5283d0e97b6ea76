package com.garnelia.gallifreyslegacy.portal;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.portal.Portal;

public final class TardisPortalManager {
    private static Class<?> portalClass;
    private static Class<?> portalApiClass;
    private static Class<?> portalManipulationClass;
    private static Class<?> dQuaternionClass;

    /**
     * Per-dimension map of portal tag to portal. Entries may be dead until a lookup prunes them.
     */
    private static final Map<ResourceKey<Level>, Map<String, Object>> PORTAL_INDEX;

    // Last origin and visibility pushed per portal tag, used to skip redundant follow updates.
    private static final Map<String, Vec3> LAST_FOLLOW_ORIGIN;
    private static final Map<String, Boolean> LAST_FOLLOW_VISIBLE;

    /**
     * Entries are checked for liveness, level and tag each time they are used.
     */
    private static final Map<String, Entity> CLIENT_RENDER_PORTAL_CACHE;

    // Portals that have already had cross-portal collision disabled.
    private static final Set<Object> DEST_WALL_OFF;

    public enum DoorLeaf {
        LEFT,
        RIGHT;

        public boolean isLeftBone() {
            return this == LEFT;
        }

        public static DoorLeaf fromOpenLeft(boolean openLeft) {
            return openLeft ? LEFT : RIGHT;
        }
    }

    public static void releaseScannerAim(Level level, Vec3 near) {
        if (!isAvailable() || level == null || near == null) return;
        forEachNearbyTardisPortal(level, near, 48.0, portal -> {
            // Only scanner portals get their default animation restored.
            if (!getPortalTag(portal).contains(":scanner:")) return;
            Object animation = readField(portal, "animation");
            if (animation != null) trySet(animation, "defaultAnimation", Boolean.TRUE);
        });
    }

    public static void nudgeScannerCameras(Level level, Vec3 near, UUID tardisId, Vec3 camera, Vec3 shellCenter,
                                           float lookYaw, float picturePitch, boolean scaleHeight) {
        if (!isAvailable() || level == null || tardisId == null || camera == null || near == null) return;
        String prefix = "gallifreys_legacy:" + tardisId + ":scanner:";
        forEachNearbyTardisPortal(level, near, 48.0, portal -> {
            if (!getPortalTag(portal).startsWith(prefix)) return;
            // releaseScannerAim turns this back on by setting defaultAnimation to true.
            tryInvoke(portal, "disableDefaultAnimation", new Class<?>[0]);
            Vec3 dest = camera;
            float aimYaw = lookYaw;
            float aimPitch = picturePitch;
            // Scaled portals get their camera height adjusted and re-aimed at the shell.
            if (scaleHeight && portal instanceof Portal sized) {
                dest = ScannerViews.verticalForScale(shellCenter, camera, sized.getScale());
                float[] at = ScannerViews.lookAtShell(shellCenter, dest, lookYaw, picturePitch);
                aimYaw = at[0];
                aimPitch = at[1];
            }
            // Falls back to writing the field directly when the setter is absent or fails.
            if (!tryInvoke(portal, "setDestination", new Class<?>[] { Vec3.class }, dest)) {
                trySet(portal, "destination", dest);
            }
            if (portal instanceof Portal screen && dQuaternionClass != null) {
                Vec3 normal = screen.getNormal();
                // A near-zero normal has no usable direction for atan2, so the rotation is left
                // unchanged.
                if (normal != null && normal.lengthSqr() > 1e-08) {
                    // This is Minecraft's yaw convention: a normal of (0,0,1) gives 0 degrees, and
                    // (-1,0,0) gives 90 degrees.
                    float screenYaw = (float) Math.toDegrees(Math.atan2(-normal.x, normal.z));
                    // The target yaw is the look yaw turned 180 degrees.
                    Object rotation = Bridge.viewQuaternion(Bridge.yawRotationBetween(screenYaw, aimYaw + 180.0F),
                        aimPitch, screen.getAxisW());
                    if (rotation != null) {
                        tryInvoke(portal, "setRotationTransformation", new Class<?>[] { dQuaternionClass }, rotation);
                    }
                }
            }
            tryInvoke(portal, "updateCache", new Class<?>[0]);
        });
    }

    /**
     * Clearing the follow records makes the next follow call treat every portal as changed.
     */
    public static void clearClientRenderPortalCache() {
        CLIENT_RENDER_PORTAL_CACHE.clear();
        LAST_FOLLOW_ORIGIN.clear();
        LAST_FOLLOW_VISIBLE.clear();
    }

    public static void forEachNearbyTardisPortal(Level level, Vec3 center, double radius, Consumer<Entity> action) {
        if (!isAvailable() || portalClass == null) return;
        // The search area is a cube of half-side radius around center, not a sphere.
        AABB box = new AABB(center, center).inflate(radius);
        try {
            EntityType<Entity> portalType = getEntityType();
            for (Entity entity : level.getEntities(portalType, box, Entity::isAlive)) {
                if (getPortalTag(entity).startsWith("gallifreys_legacy:")) action.accept(entity);
            }
        } catch (Throwable t) {
            // Fall back to a class check when the portal entity type cannot be resolved.
            for (Entity entity : level.getEntitiesOfClass(Entity.class, box, Entity::isAlive)) {
                if (!portalClass.isInstance(entity) || !getPortalTag(entity).startsWith("gallifreys_legacy:")) continue;
                action.accept(entity);
            }
        }
        // Cached client portals are passed as well, so an entity that is both found nearby and
        // cached reaches action twice.
        forEachCachedTardisPortal(level, action);
    }

    public static boolean hasVisibleTardisDoorwayPortalNearby(Level level, BlockPos center, int radiusBlocks) {
        if (!isAvailable() || portalClass == null) return false;
        // A one-element array lets the lambda record a hit. The walk still visits every portal
        // after the first match.
        boolean[] found = { false };
        // Adding 0.5 covers the far edge of the outermost block, measured from the block centre.
        forEachNearbyTardisPortal(level, Vec3.atCenterOf(center), radiusBlocks + 0.5, entity -> {
            if (isTardisPortalEntity(entity)) found[0] = true;
        });
        return found[0];
    }

    public static void forEachCachedTardisPortal(Level level, Consumer<Entity> action) {
        if (!isAvailable()) return;
        for (Entity cached : CLIENT_RENDER_PORTAL_CACHE.values()) {
            if (cached.isAlive() && cached.level() == level && getPortalTag(cached).startsWith("gallifreys_legacy:")) {
                action.accept(cached);
            }
        }
    }

    @Nullable
    private static Entity findClientRenderPortal(Level level, String tag, Vec3 expectedPos) {
        // The search is a 48-block cube around the expected position; the first match is returned.
        AABB search = new AABB(expectedPos.x, expectedPos.y, expectedPos.z, expectedPos.x, expectedPos.y, expectedPos.z)
            .inflate(48.0);

        try {
            return level.getEntities(
                getEntityType(),
                search,
                ent -> tag.equals(getPortalTag(ent))
            ).stream().findFirst().orElse(null);
        } catch (Throwable ignored) {
            return level.getEntitiesOfClass(Entity.class, search,
                ent -> portalClass.isInstance(ent) && tag.equals(getPortalTag(ent))).stream()
                .findFirst().orElse(null);
        }
    }

    // True when no block with a collision shape lies within the portal's face area.
    private static boolean portalWindowClear(ServerLevel level, Vec3 center, double width, double height,
                                             Direction facing) {
        Direction right = facing.getClockWise();
        // The 0.05 inset keeps a face flush with block edges from reaching the next block. Width
        // 1.0 centred at x=10.5 gives halfW 0.45, so x runs from floor(10.05) to floor(10.95) and
        // scans only column 10; without the inset, floor(11.0) would add column 11.
        double halfW = Math.max(0.0, width / 2.0 - 0.05);
        double halfH = Math.max(0.0, height / 2.0 - 0.05);
        // Only the axis to the right of the facing spans the width. The face has no depth, so the
        // other horizontal axis samples a single column.
        double dx = Math.abs(right.getStepX()) * halfW;
        double dz = Math.abs(right.getStepZ()) * halfW;
        int minX = (int) Math.floor(center.x - dx);
        int maxX = (int) Math.floor(center.x + dx);
        int minY = (int) Math.floor(center.y - halfH);
        int maxY = (int) Math.floor(center.y + halfH);
        int minZ = (int) Math.floor(center.z - dz);
        int maxZ = (int) Math.floor(center.z + dz);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    public static void disablePortalSmoothing(ServerLevel exterior, @Nullable ServerLevel interior, TardisData data) {
        if (!isAvailable()) return;
        try {
            // findTaggedPortal reads only the index, so it is refreshed around both doors before
            // the lookups.
            if (data.exteriorPos() != null) reindexPortalsNear(exterior, data.exteriorPos());
            if (interior != null && data.interiorDoorPos() != null) reindexPortalsNear(interior, data.interiorDoorPos());
            for (DoorLeaf leaf : DoorLeaf.values()) {
                for (String tag : leafPortalTags(data.id(), leaf)) {
                    // interior may be null; only the exterior is searched then.
                    for (ServerLevel level : new ServerLevel[] { exterior, interior }) {
                        if (level == null) continue;
                        Object portal = findTaggedPortal(level, tag);
                        if (portal != null) tryInvoke(portal, "disableDefaultAnimation", new Class<?>[0]);
                    }
                }
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Could not disable portal smoothing for TARDIS {}: {}", data.id(), t.getMessage());
        }
    }

    private static void moveTaggedPortalOrigin(ServerLevel level, String tag, Vec3 center, boolean visible) {
        Object portal = findTaggedPortal(level, tag);
        // Non-entity index values are ignored.
        if (!(portal instanceof Entity entity)) return;

        if (!tryInvoke(entity, "setOriginPos", new Class<?>[] { Vec3.class }, center)) {
            entity.setPos(center.x, center.y, center.z);
        }
        // The immediate version always pushes origin, visibility and a client sync. It then
        // records them so follow updates do not resend the same values.
        tryInvoke(entity, "setIsVisible", new Class<?>[] { boolean.class }, visible);
        tryInvoke(entity, "updateCache", new Class<?>[0]);
        tryInvoke(entity, "reloadAndSyncToClientNextTick", new Class<?>[0]);
        LAST_FOLLOW_ORIGIN.put(tag, center);
        LAST_FOLLOW_VISIBLE.put(tag, visible);
    }

    private static void moveTaggedPortalOriginFollow(
            ServerLevel level, String tag, Vec3 center, boolean visible, long tick, boolean spareClientSync) {
        Vec3 lastOrigin = LAST_FOLLOW_ORIGIN.get(tag);
        final double epsilonSq = 0.0025;
        // 0.0025 is 0.05 squared, so an origin counts as moved only after shifting more than 0.05
        // blocks. With no recorded origin, the first call always counts as moved.
        boolean originMoved = lastOrigin == null || lastOrigin.distanceToSqr(center) > epsilonSq;
        Boolean lastVisible = LAST_FOLLOW_VISIBLE.get(tag);
        boolean visibilityChanged = lastVisible == null || lastVisible != visible;
        // When sparing client sync, the periodic refresh runs every 20 ticks instead of every 3.
        int intervalTicks = spareClientSync ? 20 : 3;
        // Skip unless the origin moved, the visibility flipped, or this is a periodic refresh
        // tick.
        if (!originMoved && !visibilityChanged && (tick % intervalTicks != 0)) return;

        Object portal = findTaggedPortal(level, tag);
        if (!(portal instanceof Entity entity)) return;

        if (originMoved) {
            if (!tryInvoke(entity, "setOriginPos", new Class<?>[] { Vec3.class }, center)) {
                entity.setPos(center.x, center.y, center.z);
            }
            tryInvoke(entity, "updateCache", new Class<?>[0]);
            LAST_FOLLOW_ORIGIN.put(tag, center);
        }

        if (visibilityChanged) {
            tryInvoke(entity, "setIsVisible", new Class<?>[] { boolean.class }, visible);
            LAST_FOLLOW_VISIBLE.put(tag, visible);
        }

        // Visibility changes and interval ticks always sync. A plain move syncs at once only when
        // not sparing client sync; otherwise it waits for the next interval tick.
        boolean shouldRefreshRender =
            visibilityChanged
                || (tick % intervalTicks == 0)
                || (originMoved && !spareClientSync);

        if (shouldRefreshRender) {
            tryInvoke(entity, "reloadAndSyncToClientNextTick", new Class<?>[0]);
        }
    }

    private static void updateTaggedPortalDestination(ServerLevel level, String tag, Vec3 center) {
        Object portal = findTaggedPortal(level, tag);
        if (portal == null) return;

        if (!tryInvoke(portal, "setDestination", new Class<?>[] { Vec3.class }, center) && !trySet(portal, "destination", center)) {
            trySet(portal, "destPos", center);
        }
        tryInvoke(portal, "updateCache", new Class<?>[0]);
        tryInvoke(portal, "reloadAndSyncToClientNextTick", new Class<?>[0]);
    }

    private static void updateTaggedPortalDestinationFollow(
            ServerLevel level, String tag, Vec3 center, long tick, boolean spareClientSync) {
        int intervalTicks = spareClientSync ? 20 : 3;
        // Destinations share LAST_FOLLOW_ORIGIN under a ":dest" suffix, so they never overwrite
        // the origin entry for the same tag. clearClientRenderPortalCache resets both.
        Vec3 lastDest = LAST_FOLLOW_ORIGIN.get(tag + ":dest");
        // Skip when the destination moved no more than 0.05 blocks and this is not an interval
        // tick. A missing record always goes through.
        if (lastDest != null && lastDest.distanceToSqr(center) <= 0.0025 && (tick % intervalTicks != 0)) return;

        Object portal = findTaggedPortal(level, tag);
        if (portal == null) return;

        if (!tryInvoke(portal, "setDestination", new Class<?>[] { Vec3.class }, center) && !trySet(portal, "destination", center)) {
            trySet(portal, "destPos", center);
        }
        tryInvoke(portal, "updateCache", new Class<?>[0]);
        // Unlike the origin follow, a destination change is synced to clients only on interval
        // ticks.
        if (tick % intervalTicks == 0) tryInvoke(portal, "reloadAndSyncToClientNextTick", new Class<?>[0]);
        LAST_FOLLOW_ORIGIN.put(tag + ":dest", center);
    }

    private static boolean followPortalWindowClear(ServerLevel level, String tag, Vec3 center, double width, double height, Direction facing, long tick) {
        // The block scan reruns only every 4th tick. In between, the last stored result for this
        // tag is returned if there is one.
        if (tick % 4 != 0) {
            Boolean cached = LAST_FOLLOW_VISIBLE.get(tag);
            if (cached != null) return cached;
        }
        boolean clear = portalWindowClear(level, center, width, height, facing);
        LAST_FOLLOW_VISIBLE.put(tag, clear);
        return clear;
    }

    private static void registerPortal(ResourceKey<Level> dim, String tag, Object portal) {
        // Per-dimension maps are created on first registration.
        PORTAL_INDEX.computeIfAbsent(dim, key -> new ConcurrentHashMap<>()).put(tag, portal);
    }

    private static void unregisterPortal(ResourceKey<Level> dim, String tag) {
        Map<String, Object> map = PORTAL_INDEX.get(dim);
        if (map == null) return;
        map.remove(tag);
        // An empty dimension map is dropped so the index holds only dimensions that have portals.
        if (map.isEmpty()) PORTAL_INDEX.remove(dim);
    }

    public static void setExteriorDoorwaysVisible(MinecraftServer server, TardisData data,
                                                   boolean visible, boolean force) {
        if (server == null || data == null || !isAvailable()) return;
        if (data.exteriorDimension() == null) return;
        ServerLevel level = server.getLevel(data.exteriorDimension());
        if (level == null) return;

        if (data.exteriorPos() != null) reindexPortalsNear(level, data.exteriorPos());
        for (DoorLeaf leaf : DoorLeaf.values()) {
            Object portal = findTaggedPortal(level, portalLeafTag(data.id(), leaf));
            // Falls back to the entry tag when no leaf-tagged portal is indexed.
            if (portal == null) portal = findTaggedPortal(level, portalEntryTag(data.id(), leaf));
            if (portal == null) continue;

            tryInvoke(portal, "setIsVisible", new Class<?>[] { boolean.class }, visible);
            // force only adds a client resync; the visibility flag is set either way.
            if (!force) continue;
            tryInvoke(portal, "reloadAndSyncToClientNextTick", new Class<?>[0]);
        }
    }

    @Nullable
    private static Object findTaggedPortal(ServerLevel level, String tag) {
        // Lookups read only PORTAL_INDEX; an unregistered portal is never found. Dead or
        // non-entity entries are pruned here, along with the dimension map once it is empty.
        Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
        if (map != null) {
            Object cached = map.get(tag);
            if (cached instanceof net.minecraft.world.entity.Entity ent && ent.isAlive()) return cached;
            map.remove(tag);
            if (map.isEmpty()) PORTAL_INDEX.remove(level.dimension());
        }
        return null;
    }

    public static boolean hasActiveDoorwayPortals(MinecraftServer server, TardisData data) {
        if (server == null || data == null || !isAvailable()) return false;
        // Any indexed live portal whose tag starts with this prefix counts.
        String prefix = "gallifreys_legacy:" + data.id();
        for (ServerLevel level : server.getAllLevels()) {
            Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
            if (map == null) continue;
            for (var entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null
                        && key.startsWith(prefix)
                        && entry.getValue() instanceof net.minecraft.world.entity.Entity ent
                        && ent.isAlive()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isDoorwayOpenForInteraction(MinecraftServer server, TardisData data) {
        if (server == null || data == null) return false;
        // Live portals count as open. Otherwise the interior door block's leaf states decide.
        if (hasActiveDoorwayPortals(server, data)) return true;

        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (interior == null || data.interiorDoorPos() == null) return false;
        BlockState state = interior.getBlockState(data.interiorDoorPos());
        // If the stored position no longer holds an interior door, the doorway counts as closed.
        if (!(state.getBlock() instanceof TardisInteriorDoorBlock)) return false;
        return state.getValue(TardisInteriorDoorBlock.OPEN_LEFT)
            || state.getValue(TardisInteriorDoorBlock.OPEN_RIGHT);
    }

    private static Object createPortal(
        ServerLevel from,
        ResourceKey<Level> dim,
        Direction facing,
        AABB shape,
        Vec3 dest,
        @Nullable Object optionalRotation
    ) throws Exception {
        // Destination scale 1.0 means no size change across the portal.
        return createPortal(from, dim, facing, shape, dest, optionalRotation, 1.0);
    }

    private static Object createPortal(
        ServerLevel from,
        ResourceKey<Level> dim,
        Direction facing,
        AABB shape,
        Vec3 dest,
        @Nullable Object optionalRotation,
        double destScale
    ) throws Exception {
        Object portal = newPortal(from);
        Method setOrthodoxShape =
            findStatic(portalApiClass, "setPortalOrthodoxShape", portalClass, Direction.class, AABB.class);
        Method setTransformation =
            findStatic(
                portalApiClass,
                "setPortalTransformation",
                portalClass,
                ResourceKey.class,
                Vec3.class,
                dQuaternionClass,
                double.class
            );

        // The newer API sets shape and transformation on an already constructed portal.
        // optionalRotation may be null.
        if (setOrthodoxShape != null && setTransformation != null) {
            setOrthodoxShape.invoke(null, portal, facing, shape);
            setTransformation.invoke(null, portal, dim, dest, optionalRotation, destScale);
            return portal;
        }

        // Older API: build the portal through PortalManipulation instead.
        Method create = portalManipulationClass.getMethod(
            "createOrthodoxPortal", EntityType.class, ServerLevel.class,
            ServerLevel.class, Direction.class, AABB.class, Vec3.class
        );
        MinecraftServer server = from.getServer();
        ServerLevel destLevel = server == null ? null : server.getLevel(dim);
        if (destLevel == null) throw new IllegalStateException("Destination dimension not loaded: " + dim.location());
        return create.invoke(null, getEntityType(), from, destLevel, facing, shape, dest);
    }

    private static void configurePortal(Object portal, String tag) {
        configurePortal(portal, tag, true);
    }

    private static void configurePortal(Object portal, String tag, boolean breachable) {
        trySet(portal, "portalTag", tag);
        // When breachable, the field is written only if the setter is unavailable. When not, both
        // are written so either API form ends up non-interactable.
        if (breachable) {
            if (!tryInvoke(portal, "setInteractable", new Class<?>[] { boolean.class }, true)) {
                trySet(portal, "interactable", true);
            }
        } else {
            tryInvoke(portal, "setInteractable", new Class<?>[] { boolean.class }, false);
            trySet(portal, "interactable", false);
        }
        tryInvoke(portal, "setTeleportable", new Class<?>[] { boolean.class }, true);
        tryInvoke(portal, "setIsVisible", new Class<?>[] { boolean.class }, true);
        tryInvoke(portal, "setFuseView", new Class<?>[] { boolean.class }, false);
        tryInvoke(portal, "setCrossPortalCollisionEnabled", new Class<?>[] { boolean.class }, false);
        trySet(portal, "renderingMergable", false);
        // Portals ignore damage so they cannot be destroyed like ordinary entities.
        if (portal instanceof net.minecraft.world.entity.Entity ent) ent.setInvulnerable(true);
        applyExtensionPhysics(portal);
        tryInvoke(portal, "reloadAndSyncToClientNextTick", new Class<?>[0]);
        // The config value must be a Double; anything else throws ClassCastException here.
        double affinity =
            (Double) TardisConfig.PORTAL_MOTION_AFFINITY.get();
        applyMotionAffinity(portal, affinity);
    }

    public static void disableDestWallBlocking(Object portal) {
        // Set.add returns false for a portal already handled, so each portal object is processed
        // once.
        if (portal == null || !DEST_WALL_OFF.add(portal)) return;
        tryInvoke(portal, "setCrossPortalCollisionEnabled", new Class<?>[] { boolean.class }, false);
        applyExtensionPhysics(portal);
    }
}
