package com.garnelia.gallifreyslegacy.portal;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDisplayScreenBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.flight.FlightShellPose;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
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

    public static void removeScannerPortals(ServerLevel interior, TardisData data) {
        // The index is refreshed first, in a 16-block reach around the console anchor, each
        // display screen and each player in the interior. This picks up live scanner portals that
        // are not registered yet, so they can be found by tag below.
        if (!isAvailable() || interior == null || data == null || data.id() == null) return;
        if (data.consoleAnchor() != null) reindexPortalsNear(interior, data.consoleAnchor());
        for (BlockPos screen : data.displayScreens()) reindexPortalsNear(interior, screen);
        for (ServerPlayer viewer : interior.players()) reindexPortalsNear(interior, viewer.blockPosition());

        Map<String, Object> map = PORTAL_INDEX.get(interior.dimension());
        if (map == null || map.isEmpty()) return;
        // This prefix matches every scanner tag of this TARDIS, screen tags included.
        String prefix = "gallifreys_legacy:" + data.id() + ":scanner:";
        // removeTaggedPortals unregisters tags from this same map, so matching tags are copied out
        // first instead of being removed while the key set is being iterated.
        List<String> tags = new ArrayList<>();
        for (String tag : map.keySet()) if (tag != null && tag.startsWith(prefix)) tags.add(tag);
        for (String tag : tags) removeTaggedPortals(interior, tag);
    }

    public static void removeOrphanScannerScreens(ServerLevel level, TardisData data) {
        if (!isAvailable() || level == null || data == null) return;
        Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
        if (map == null || map.isEmpty()) return;
        String prefix = "gallifreys_legacy:" + data.id() + ":scanner:screen:";
        List<String> stale = new ArrayList<>();
        for (String tag : map.keySet()) {
            if (tag == null || !tag.startsWith(prefix)) continue;
            try {
                // The text after the prefix is read as a packed BlockPos long. A suffix that does
                // not parse is treated as stale, the same as a screen whose block is no longer a
                // display screen.
                BlockPos pos = BlockPos.of(Long.parseLong(tag.substring(prefix.length())));
                if (!(level.getBlockState(pos).getBlock() instanceof TardisDisplayScreenBlock)) {
                    stale.add(tag);
                }
            } catch (NumberFormatException e) {
                stale.add(tag);
            }
        }
        for (String tag : stale) removeTaggedPortals(level, tag);
    }

    /**
     * Acts only when the tag resolves to a live Entity. Otherwise the index entry and the follow
     * caches for the tag are left as they are.
     */
    private static void removeTaggedPortals(ServerLevel level, String tag) {
        Object cached = findTaggedPortal(level, tag);
        if (cached instanceof Entity e) {
            withPortalRemovalAllowed(() -> {
                // The portal is made non-teleportable and invisible before it is discarded, and a
                // client resync is requested afterwards. The index and follow caches are cleared
                // only after the entity is gone.
                tryInvoke(e, "setTeleportable", new Class[]{boolean.class}, false);
                tryInvoke(e, "setIsVisible", new Class[]{boolean.class}, false);
                e.discard();
                tryInvoke(e, "reloadAndSyncToClientNextTick", new Class[0]);
            });
            unregisterPortal(level.dimension(), tag);
            clearFollowCacheForTag(tag);
        }
    }

    public static void reindexPortalsNear(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        if (!isAvailable() || level == null || pos == null || portalClass == null) return;
        try {
            EntityType<Entity> portalType = getEntityType();
            // A one-block box inflated by 16 on every side gives a 33-block cube. Every live
            // gallifreys_legacy portal in it is registered, including portals of other TARDISes.
            AABB box = new AABB(pos).inflate(16.0D);
            String prefix = "gallifreys_legacy:";
            for (Entity entity : level.getEntities(portalType, box, Entity::isAlive)) {
                String tag = getPortalTag(entity);
                if (tag != null && tag.startsWith(prefix)) {
                    registerPortal(level.dimension(), tag, entity);
                }
            }
        } catch (Throwable t) {
            // A failed scan is logged at debug level and leaves the index as it was.
            TardisMod.LOGGER.debug("Portal reindex near {} failed: {}", pos, t.toString());
        }
    }

    private static void clearFollowCacheForTag(String tag) {
        LAST_FOLLOW_ORIGIN.remove(tag);
        // The destination side of a tag is tracked under the tag plus ":dest".
        LAST_FOLLOW_ORIGIN.remove(tag + ":dest");
        LAST_FOLLOW_VISIBLE.remove(tag);
        CLIENT_RENDER_PORTAL_CACHE.remove(tag);
    }

    public static void followFallingExterior(ServerLevel exterior,
                                             @Nullable ServerLevel interior,
                                             TardisData data,
                                             double baseX,
                                             double baseY,
                                             double baseZ,
                                             Direction facing,
                                             boolean diagonal) {
        followFallingExterior(exterior, interior, data, baseX, baseY, baseZ, facing, diagonal, 0.0F);
    }

    public static void followFallingExterior(ServerLevel exterior,
                                             @Nullable ServerLevel interior,
                                             TardisData data,
                                             double baseX,
                                             double baseY,
                                             double baseZ,
                                             Direction facing,
                                             boolean diagonal,
                                             float spin) {
        followFallingExterior(exterior, interior, data, baseX, baseY, baseZ, facing, diagonal, spin, false);
    }

    public static void followFallingExterior(ServerLevel exterior,
                                             @Nullable ServerLevel interior,
                                             TardisData data,
                                             double baseX,
                                             double baseY,
                                             double baseZ,
                                             Direction facing,
                                             boolean diagonal,
                                             float spin,
                                             boolean spareClientSync) {
        if (!isAvailable()) {
            return;
        }
        try {
            ServerLevel interiorLevel = interior;
            if (interiorLevel == null) {
                MinecraftServer server = exterior.getServer();
                interiorLevel = server == null ? null : server.getLevel(data.interiorDimension());
            }
            // Portal profiles are resolved against the interior level when it is known, and
            // against the exterior level otherwise.
            ProfilePair profiles = resolveProfiles(data, interiorLevel != null ? interiorLevel : exterior);
            float unspunYaw = TardisRotation.yawDegrees(facing, diagonal);
            // Spin is subtracted from the facing yaw and wrapped into [-180, 180). For example,
            // unspunYaw 90 and spin 300 gives -210, which wraps to 150. DoorPortalSpin still
            // receives the unspun yaw.
            float yaw = net.minecraft.util.Mth.wrapDegrees(unspunYaw - spin);
            // With no server, the tick is 0.
            long tick = exterior.getServer() == null ? 0L : exterior.getServer().getTickCount();
            if (data.tuckedDoorway()) {
                // A tucked doorway uses one entry portal instead of the per-leaf pair.
                dropLeafEntryPortals(exterior, interiorLevel, data);
                PortalProfile opening = profiles.exterior();
                Vec3 offset = modelPointToWorldOffset(opening.offsetX(), opening.offsetY(), opening.offsetZ(), yaw);
                Vec3 center = new Vec3(baseX + offset.x, baseY + offset.y, baseZ + offset.z);
                String tag = portalEntryTag(data.id());
                // The window check runs at the new center before the portal is moved, and its
                // result is passed to the move.
                boolean clear = followPortalWindowClear(exterior, tag, center, opening.width(), opening.height(), facing, tick);
                moveTaggedPortalOriginFollow(exterior, tag, center, clear, tick, spareClientSync);
                Object exteriorPortal = findTaggedPortal(exterior, tag);
                if (exteriorPortal instanceof Entity exteriorEntity) {
                    DoorPortalSpin.apply(exteriorEntity, spin, true, unspunYaw, spareClientSync);
                }
                if (interiorLevel != null) {
                    // The interior portal with the same tag gets the shell's new center as its
                    // destination, so leaving the interior arrives where the shell now is.
                    updateTaggedPortalDestinationFollow(interiorLevel, tag, center, tick, spareClientSync);
                    Object interiorPortal = findTaggedPortal(interiorLevel, tag);
                    if (interiorPortal instanceof Entity interiorEntity) {
                        DoorPortalSpin.apply(interiorEntity, spin, false, unspunYaw, spareClientSync);
                    }
                }
                return;
            }
            // Each leaf uses its own width and X offset. Height, Y and Z come from the shared
            // exterior profile.
            for (DoorLeaf leaf : DoorLeaf.values()) {
                PortalProfile leafProfile = profiles.exterior().leafProfile(leaf.isLeftBone());
                Vec3 offset = modelPointToWorldOffset(leafProfile.offsetX(), leafProfile.offsetY(), leafProfile.offsetZ(), yaw);
                Vec3 center = new Vec3(baseX + offset.x, baseY + offset.y, baseZ + offset.z);
                String tag = exteriorFollowTag(data, leaf);
                boolean clear = followPortalWindowClear(exterior, tag, center, leafProfile.width(), leafProfile.height(), facing, tick);
                moveTaggedPortalOriginFollow(exterior, tag, center, clear, tick, spareClientSync);
                Object exteriorPortal = findTaggedPortal(exterior, tag);
                if (exteriorPortal instanceof Entity exteriorEntity) {
                    DoorPortalSpin.apply(exteriorEntity, spin, true, unspunYaw, spareClientSync);
                }
                if (interiorLevel != null) {
                    updateTaggedPortalDestinationFollow(interiorLevel, tag, center, tick, spareClientSync);
                    Object interiorPortal = findTaggedPortal(interiorLevel, tag);
                    if (interiorPortal instanceof Entity interiorEntity) {
                        DoorPortalSpin.apply(interiorEntity, spin, false, unspunYaw, spareClientSync);
                    }
                }
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Portal follow failed for TARDIS {}: {}", data.id(), t.getMessage());
        }
    }

    public static void followRestingExterior(ServerLevel exterior,
                                             @Nullable ServerLevel interior,
                                             TardisData data,
                                             BlockPos extPos,
                                             BlockState extState,
                                             double lift) {
        Direction facing = extState.getValue(TardisExteriorBlock.FACING);
        boolean diagonal = extState.getValue(TardisExteriorBlock.DIAGONAL);
        // The base is the block's horizontal center plus the grid shift. Y is the block's bottom
        // lowered by lift. For example, extPos (10, 64, -3) with no shift and lift 0.25 gives a
        // base of (10.5, 63.75, -2.5).
        Vec3 gridShift = com.garnelia.gallifreyslegacy.block.TardisExteriorBlock
                .gridOffset(extState).world(facing, diagonal);
        followFallingExterior(exterior, interior, data,
                extPos.getX() + 0.5D + gridShift.x,
                extPos.getY() - lift,
                extPos.getZ() + 0.5D + gridShift.z,
                facing, diagonal);
    }

    public static void renderFollowFallingExterior(net.minecraft.world.level.Level level,
                                                   UUID tardisId,
                                                   net.minecraft.resources.ResourceLocation type,
                                                   Direction facing,
                                                   boolean diagonal,
                                                   double baseX,
                                                   double baseY,
                                                   double baseZ) {
        // This overload passes spin 0 with holdBase false, unlike the spin overloads, which pass
        // true.
        renderFollowFallingExterior(level, tardisId, type, facing, diagonal, baseX, baseY, baseZ, 0.0F, false, null);
    }

    /**
     * Client-side: moves the rendered exterior portal(s) with the shell and
     * applies the shell's spin.
     */
    public static void renderFollowFallingExterior(net.minecraft.world.level.Level level,
                                                   UUID tardisId,
                                                   net.minecraft.resources.ResourceLocation type,
                                                   Direction facing,
                                                   boolean diagonal,
                                                   double baseX,
                                                   double baseY,
                                                   double baseZ,
                                                   float spin) {
        renderFollowFallingExterior(level, tardisId, type, facing, diagonal, baseX, baseY, baseZ, spin, true, null);
    }

    /**
     * Client-side: like the spin variant, but also tilts the rendered
     * portal(s) to follow a leaning flight shell pose.
     */
    public static void renderFollowFallingExterior(net.minecraft.world.level.Level level,
                                                   UUID tardisId,
                                                   net.minecraft.resources.ResourceLocation type,
                                                   Direction facing,
                                                   boolean diagonal,
                                                   double baseX,
                                                   double baseY,
                                                   double baseZ,
                                                   float spin,
                                                   FlightShellPose pose) {
        renderFollowFallingExterior(level, tardisId, type, facing, diagonal, baseX, baseY, baseZ, spin, true, pose);
    }

    private static void renderFollowFallingExterior(net.minecraft.world.level.Level level,
                                                   UUID tardisId,
                                                   net.minecraft.resources.ResourceLocation type,
                                                   Direction facing,
                                                   boolean diagonal,
                                                   double baseX,
                                                   double baseY,
                                                   double baseZ,
                                                   float spin,
                                                   boolean holdBase,
                                                   @Nullable FlightShellPose pose) {
        if (!isAvailable() || portalClass == null) return;
        PortalProfile profile = TardisShellPortal.exteriorPortalProfile(type);
        float unspunYaw = TardisRotation.yawDegrees(facing, diagonal);
        float yaw = net.minecraft.util.Mth.wrapDegrees(unspunYaw - spin);

        // Prefer the single full-width entry portal when one exists.
        Vec3 fullOffset = modelPointToWorldOffset(profile.offsetX(), profile.offsetY(), profile.offsetZ(), yaw);
        Vec3 fullLookup = new Vec3(baseX + fullOffset.x, baseY + fullOffset.y, baseZ + fullOffset.z);
        // A single entry portal near the full-width point takes priority over the per-leaf
        // portals.
        Entity single = findClientRenderPortal(level, portalEntryTag(tardisId), fullLookup);
        if (single != null) {
            CLIENT_RENDER_PORTAL_CACHE.put(portalEntryTag(tardisId), single);
            weldRenderedExteriorPortal(single, fullLookup, spin, unspunYaw, holdBase, pose);
            for (DoorLeaf leaf : DoorLeaf.values()) { // hide leftover per-leaf entry portals
                Entity extra = findClientRenderPortal(level, portalEntryTag(tardisId, leaf), fullLookup);
                // Leftover per-leaf portals are only hidden here on the client, not removed.
                if (extra != null && extra != single) tryInvoke(extra, "setIsVisible", new Class[]{boolean.class}, false);
            }
            return;
        }
        // No single entry portal found: follow the per-leaf portals.
        for (DoorLeaf leaf : DoorLeaf.values()) {
            PortalProfile leafProfile = profile.leafProfile(leaf.isLeftBone());
            Vec3 offset = modelPointToWorldOffset(leafProfile.offsetX(), leafProfile.offsetY(), leafProfile.offsetZ(), yaw);
            Vec3 lookup = new Vec3(baseX + offset.x, baseY + offset.y, baseZ + offset.z);
            Entity portal = findExteriorFollowPortal(level, tardisId, leaf, lookup);
            if (portal == null) {
                // Both tag forms a leaf portal can carry are dropped from the cache when no portal
                // is found.
                CLIENT_RENDER_PORTAL_CACHE.remove(portalEntryTag(tardisId, leaf));
                CLIENT_RENDER_PORTAL_CACHE.remove(portalLeafTag(tardisId, leaf));
                continue;
            }
            // The cache key is the tag the portal actually carries, which may be either leaf tag
            // form.
            CLIENT_RENDER_PORTAL_CACHE.put(getPortalTag(portal), portal);
            weldRenderedExteriorPortal(portal, lookup, spin, unspunYaw, holdBase, pose);
        }
    }

    /**
     * Places a rendered exterior portal at the lookup point and applies the
     * door spin; for a leaning pose, origin and axes are tilted about the
     * pose pivot.
     */
    private static void weldRenderedExteriorPortal(Entity portal, Vec3 lookup, float spin, float unspunYaw, boolean holdBase,
                                                   @Nullable FlightShellPose pose) {
        // Portals move by origin. Any other entity found is moved by position.
        if (portal instanceof Portal followed) followed.setOriginPos(lookup);
        else portal.setPos(lookup.x, lookup.y, lookup.z);
        DoorPortalSpin.apply(portal, spin, true, unspunYaw, holdBase);
        // A roll and pitch both within 0.01 of zero count as upright, and the tilt is skipped.
        boolean leaning = pose != null && (Math.abs(pose.roll) > 0.01F || Math.abs(pose.pitch) > 0.01F);
        if (leaning && portal instanceof Portal ipPortal) {
            // The lean is applied after the spin. The origin is turned about the pose pivot as
            // pivot + tilt(lookup - pivot), which overwrites the position set above. The
            // already-spun axes are then tilted, and width and height stay the same.
            Vec3 leaned = pose.pivot.add(pose.tilt(lookup.subtract(pose.pivot)));
            ipPortal.setOriginPos(leaned);
            Vec3 axisW = ipPortal.getAxisW();
            Vec3 axisH = ipPortal.getAxisH();
            if (axisW != null && axisH != null) {
                ipPortal.setOrientationAndSize(pose.tilt(axisW), pose.tilt(axisH),
                        ipPortal.getWidth(), ipPortal.getHeight());
            }
        }
    }

    /**
     * Sets a rendered portal's destination, falling back to the field when
     * the setter is unavailable.
     */
    public static void weldRenderedDestination(Entity portal, Vec3 dest) {
        if (!isAvailable() || portal == null || dest == null) return;
        // When the setter call does not succeed, the destination field is written directly.
        if (!tryInvoke(portal, "setDestination", new Class[]{Vec3.class}, dest)) {
            trySet(portal, "destination", dest);
        }
    }

    /**
     * Pushes the camera out along the door normal when it comes closer than
     * the margin to one of this TARDIS's door portals (scanner portals are
     * ignored).
     */
    public static Vec3 keepCameraOutsideDoor(Level level, UUID tardisId, Vec3 camera) {
        if (!isAvailable() || level == null || tardisId == null || camera == null) return camera;
        String prefix = "gallifreys_legacy:" + tardisId + ":";
        final double margin = 0.35D;
        // The lambda cannot reassign a local variable, so the camera position is kept in a
        // one-element array.
        Vec3[] held = new Vec3[]{camera};
        forEachNearbyTardisPortal(level, camera, 6.0D, entity -> {
            if (!(entity instanceof Portal portal)) return;
            String tag = getPortalTag(entity);
            // Only this TARDIS's door portals count. Its scanner portals are ignored.
            if (!tag.startsWith(prefix) || tag.contains(":scanner:")) return;
            Vec3 normal = portal.getNormal();
            if (normal == null || normal.lengthSqr() < 1.0E-8D) return;
            double dist = portal.getDistanceToPlane(held[0]);
            if (dist >= margin) return;
            double nearest = portal.getDistanceToNearestPointInPortal(held[0]);
            double lateralSq = (nearest * nearest) - (dist * dist);
            // Skips portals whose nearest point lies more than 0.2 sideways of the camera's spot
            // on the plane, since 0.2 squared is 0.04. For example, dist 0.1 and nearest 0.25
            // gives a lateral square of 0.0525, so that portal is ignored.
            if (lateralSq > 0.04D) return;
            double push = margin - dist;
            if (push <= 0.0D) return;
            // held[0] carries the pushed position into later portals. For example, dist 0.1 pushes
            // 0.25 along the unit normal. Several doors near each other can therefore each add a
            // push.
            held[0] = held[0].add(normal.normalize().scale(push));
        });
        return held[0];
    }

    /**
     * Applies the cosmetic door spin to a rendered portal.
     */
    public static void spinRenderedDoor(Entity portal, float spin, boolean exterior, float unspunYaw) {
        DoorPortalSpin.apply(portal, spin, exterior, unspunYaw, true);
    }

    /**
     * Releases the door spin of every TARDIS not in the given set.
     * See {@link DoorPortalSpin#releaseExcept}.
     */
    public static void releaseDoorSpin(java.util.Set<UUID> pilotedTardisIds) {
        DoorPortalSpin.releaseExcept(pilotedTardisIds);
    }

    /**
     * Client-side: follows an exterior block entity's portals while its lift
     * animation runs.
     */
    public static void renderFollowRestingExterior(net.minecraft.world.level.Level level, TardisExteriorBlockEntity be, double lift) {
        UUID tardisId = be.tardisId();
        if (tardisId == null || !be.isLiftAnimating()) return;
        BlockState state = be.getBlockState();
        Direction facing = state.getValue(TardisExteriorBlock.FACING);
        boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
        Vec3 gridShift = com.garnelia.gallifreyslegacy.block.TardisExteriorBlock
                .gridOffset(state).world(facing, diagonal);
        BlockPos pos = be.getBlockPos();
        renderFollowFallingExterior(level, tardisId, be.exteriorType(), facing, diagonal,
                pos.getX() + 0.5D + gridShift.x,
                pos.getY() - lift,
                pos.getZ() + 0.5D + gridShift.z);
    }

    /**
     * The largest scale among this TARDIS's scanner portals near the point,
     * never below 1.0.
     */
    public static double scannerMagnification(Level level, Vec3 near, UUID tardisId) {
        if (!isAvailable() || level == null || tardisId == null || near == null) return 1.0D;
        String prefix = "gallifreys_legacy:" + tardisId + ":scanner:";
        // The result starts at 1.0, so scanner scales below 1 never lower it. Portals of other
        // TARDISes and non-scanner portals are skipped.
        double[] max = new double[]{1.0D};
        forEachNearbyTardisPortal(level, near, 48.0D, portal -> {
            if (!getPortalTag(portal).startsWith(prefix)) return;
            if (portal instanceof Portal screen) {
                max[0] = Math.max(max[0], screen.getScale());
            }
        });
        return max[0];
    }

    /**
     * Disables the default animation on every scanner portal near the point.
     */
    public static void settleScannerPictures(net.minecraft.world.level.Level level, Vec3 near) {
        if (!isAvailable() || level == null || near == null) return;
        forEachNearbyTardisPortal(level, near, 48.0, portal -> {
            if (!getPortalTag(portal).contains(":scanner:")) return;
            tryInvoke(portal, "disableDefaultAnimation", new Class[0]);
        });
    }

    /**
     * The index is keyed first by dimension, then by portal tag. Follow state and client render
     * portals are keyed by tag alone.
     */
    private static final java.util.Map<ResourceKey<Level>, java.util.Map<String, Object>> PORTAL_INDEX;
    private static final java.util.Map<String, Vec3> LAST_FOLLOW_ORIGIN;
    private static final java.util.Map<String, Boolean> LAST_FOLLOW_VISIBLE;
    private static final java.util.Map<String, Entity> CLIENT_RENDER_PORTAL_CACHE;
    public enum DoorLeaf {
        LEFT,
        RIGHT;

        /**
         * Only LEFT reports true.
         */
        public boolean isLeftBone() {
            return this == LEFT;
        }

        public static DoorLeaf fromOpenLeft(boolean openLeft) {
            return openLeft ? LEFT : RIGHT;
        }
    }

    /**
     * Holds the exterior-side and interior-side portal profiles of one TARDIS.
     */
    record ProfilePair(PortalProfile exterior, PortalProfile interior) {}

    record PortalProfile(
            double width, double height,
            double offsetX, double offsetY, double offsetZ,
            Direction modelNormal,
            double leftWidth, double leftOffsetX,
            double rightWidth, double rightOffsetX
    ) {

        /**
         * Swaps in the chosen leaf's width and X offset and keeps everything else. The leaf fields
         * are kept too, so a leaf profile can derive leaves again.
         */
        PortalProfile leafProfile(boolean leftBone) {
            return new PortalProfile(leftBone ? leftWidth : rightWidth, height,
                    leftBone ? leftOffsetX : rightOffsetX, offsetY, offsetZ, modelNormal,
                    leftWidth, leftOffsetX, rightWidth, rightOffsetX);
        }

        /** Takes the aperture's size, keeping this profile's bottom edge and X/Z placement. */
        PortalProfile sizedLike(PortalProfile aperture) {
            // dx moves the aperture's leaf offsets so they sit the same way around this profile's
            // X center. For example, offsetX 0.1, aperture offsetX 0.0 and aperture leftOffsetX
            // -0.25 gives a new leftOffsetX of -0.15.
            double dx = offsetX() - aperture.offsetX();
            // The bottom edge stays fixed. For example, offsetY 1.0 with height 2.0 gives bottom
            // 0.0, and an aperture height of 2.4 then gives an offsetY of 1.2.
            double bottom = offsetY() - height() / 2.0;
            return new PortalProfile(aperture.width(), aperture.height(), offsetX(), bottom + aperture.height() / 2.0, offsetZ(),
                    modelNormal(), aperture.leftWidth(), aperture.leftOffsetX() + dx,
                    aperture.rightWidth(), aperture.rightOffsetX() + dx);
        }
    }

}
