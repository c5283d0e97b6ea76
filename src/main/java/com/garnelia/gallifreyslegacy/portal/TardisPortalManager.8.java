package com.garnelia.gallifreyslegacy.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TardisPortalManager {

    private static Class<?> portalClass;

    private static final Map<ResourceKey<Level>, Map<String, Object>> PORTAL_INDEX;

    @Nullable
    private static Method portalGeneralRayTrace;
    @Nullable
    private static Method portalTransformPoint;
    @Nullable
    private static Method portalTransformLocalVec;
    @Nullable
    private static Method portalGetDestDim;
    @Nullable
    private static Method rayTraceHitPos;
    @Nullable
    private static Method rayTraceSurfaceNormal;

    /**
     * The level is where the hit lies, which can be the portal's destination rather than the
     * player's level.
     */
    public record PortalAwareBlockHit(ServerLevel level, BlockHitResult hit) {
    }

    private static void bindTardisPortalRayTrace() {
        // Binding runs only while portalGeneralRayTrace is still null, and a failed binding is
        // logged and retried on the next call.
        if (portalGeneralRayTrace != null || !isAvailable() || portalClass == null) {
            return;
        }
        try {
            portalGeneralRayTrace = portalClass.getMethod("generalRayTrace", Vec3.class, Vec3.class, double.class);
            portalTransformPoint = portalClass.getMethod("transformPoint", Vec3.class);
            portalTransformLocalVec = portalClass.getMethod("transformLocalVecNonScale", Vec3.class);
            portalGetDestDim = portalClass.getMethod("getDestDim");
            Class<?> rtClass = Class.forName("qouteall.q_misc_util.my_util.RayTraceResult");
            rayTraceHitPos = rtClass.getMethod("hitPos");
            rayTraceSurfaceNormal = rtClass.getMethod("surfaceNormal");
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Could not bind TARDIS portal ray trace: {}", t.getMessage());
        }
    }

    @Nullable
    public static PortalAwareBlockHit portalAwareBlockHit(Player player, double maxDistance) {
        if (!(player.level() instanceof ServerLevel startLevel) || !isAvailable()) {
            return null;
        }
        DoorwayPortalLook look = resolveDoorToggleLook(player);
        if (!isDoorTogglePortalLook(look)) {
            return null;
        }
        bindTardisPortalRayTrace();
        if (portalGeneralRayTrace == null || look == null) {
            return null;
        }
        Entity portalEntity = look.portal();
        if (!portalClass.isInstance(portalEntity)) {
            return null;
        }
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 view = player.getViewVector(1.0f);
        Vec3 end = eye.add(view.scale(maxDistance));
        try {
            // The third argument is the trace tolerance passed to the portal library; a null
            // result means the look ray never crosses this portal's surface.
            Object portalHit = portalGeneralRayTrace.invoke(portalEntity, eye, end, 0.001);
            if (portalHit == null) {
                return null;
            }
            Vec3 hitOnPortal = (Vec3) rayTraceHitPos.invoke(portalHit);
            Vec3 portalNormal = (Vec3) rayTraceSurfaceNormal.invoke(portalHit);
            double portalDist = hitOnPortal.distanceTo(eye);
            BlockHitResult blockInStart = startLevel.clip(new ClipContext(
                    eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            // A block in the player's own level that is nearer than the portal hit wins, so
            // nothing is reported through the portal; the 1e-4 slack keeps a block flush with the
            // portal plane from hiding it.
            if (blockInStart.getType() == HitResult.Type.BLOCK
                    && blockInStart.getLocation().distanceTo(eye) + 1e-4 < portalDist) {
                return null;
            }
            ResourceKey<Level> destDim = (ResourceKey<Level>) portalGetDestDim.invoke(portalEntity);
            if (player.getServer() == null) {
                return null;
            }
            ServerLevel destLevel = player.getServer().getLevel(destDim);
            if (destLevel == null) {
                return null;
            }
            // Point and direction are mapped into the destination frame, so the returned hit is in
            // destLevel's coordinates, not the player's level.
            Vec3 destEye = (Vec3) portalTransformPoint.invoke(portalEntity, hitOnPortal);
            // Nudges the start point 0.001 against the surface normal so the far-side trace begins
            // just past the portal plane rather than on it.
            destEye = destEye.add(portalNormal.scale(-0.001));
            Vec3 destView = (Vec3) portalTransformLocalVec.invoke(portalEntity, view);
            // Only the reach left after the portal is traced on the far side. Example: maxDistance
            // 5 with the portal hit 1.5 away leaves 3.5 blocks.
            double rest = maxDistance - portalDist;
            if (rest <= 0) {
                return null;
            }
            Vec3 destEnd = destEye.add(destView.scale(rest));
            BlockHitResult destHit = destLevel.clip(new ClipContext(
                    destEye, destEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            if (destHit.getType() != HitResult.Type.BLOCK) {
                return null;
            }
            return new PortalAwareBlockHit(destLevel, destHit);
        } catch (Throwable t) {
            return null;
        }
    }

    private static final class BoneInfo {
        final String name;
        /**
         * Parent is stored by name and resolved through the bones-by-name map; a name with no
         * entry ends the chain walk.
         */
        String parent;
        double[] pivot;
        double[] rotation;
        final Bounds bounds = new Bounds();

        BoneInfo(String name) {
            this.name = name;
        }
    }

    private static double interiorPortalWallPlaneZ(TardisDoorsGeoComposer.DoorsMount mount,
                                                   TardisDoorsGeoComposer.TemplateMetrics tm) {
        // Half the scaled template depth past the anchor, converted from model units to blocks by
        // dividing by 16. Example: depth 16, scaleZ 1, anchorZ 0 gives halfDepth 8 and a plane at
        // (0 + 8) / 16 = 0.5.
        double halfDepth = tm.depth() * mount.scaleZ() / 2.0;
        return (mount.anchorZ() + halfDepth) / 16.0;
    }

    public static boolean isTardisPortalEntity(Entity entity) {
        if (!isAvailable() || entity == null || !portalClass.isInstance(entity)) {
            return false;
        }
        String tag = getPortalTag(entity);
        // Tagged portals of this mod are recognised without the index; untagged ones only on the
        // server, through the per-dimension index.
        if (tag.startsWith("gallifreys_legacy:")) {
            return true;
        }
        if (entity.level() instanceof ServerLevel level) {
            Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
            if (map != null) {
                for (Object portal : map.values()) {
                    // Identity comparison, so only the indexed entity object itself matches, not
                    // another entity with equal fields.
                    if (portal == entity) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Nullable
    public static String portalTagOf(Entity entity) {
        // Null for any entity that is not a TARDIS portal, including null.
        return isTardisPortalEntity(entity) ? getPortalTag(entity) : null;
    }

    public enum DoorwayPortalLookKind {
        INTERIOR_CABIN,
        EXTERIOR_MAIN,
        VESTIBULE_DOORS
    }

    public record DoorwayPortalLook(Entity portal, TardisData data, DoorwayPortalLookKind kind) {
    }

    @Nullable
    public static DoorwayPortalLook doorwayPortalOnLookRay(Level level, Player player) {
        Level viewLevel = player.level();
        double reach = 4.0;
        Entity portal = findTardisPortalOnLookRay(viewLevel, player, reach, 0.0);
        if (portal == null) {
            // A second pass with the portal box inflated by 2.5 catches looks that just miss a
            // thin portal; the exact pass runs first so a direct hit is preferred.
            portal = findTardisPortalOnLookRay(viewLevel, player, reach, 2.5);
        }
        if (portal == null) {
            return null;
        }
        if (!(viewLevel instanceof ServerLevel server)) {
            // Off the server there is no saved data, so the look is reported with null data.
            // isDoorTogglePortalLook rejects it, and callers that require data treat it as
            // unknown.
            return new DoorwayPortalLook(portal, null, DoorwayPortalLookKind.INTERIOR_CABIN);
        }
        String tag = portalTagOf(portal);
        UUID tardisId = tardisIdFromPortalTag(tag);
        if (tardisId == null) {
            return null;
        }
        TardisData data = TardisSavedData.get(server.getServer().overworld()).get(tardisId).orElse(null);
        if (data == null) {
            return null;
        }
        DoorwayPortalLookKind kind = classifyDoorwayPortalLook(portal, tag, data, viewLevel.dimension());
        if (kind == null) {
            return null;
        }
        return new DoorwayPortalLook(portal, data, kind);
    }

    @Nullable
    private static DoorwayPortalLookKind classifyDoorwayPortalLook(Entity portal, @Nullable String tag, TardisData data,
                                                                   ResourceKey<Level> viewDim) {
        boolean onInterior = viewDim.equals(data.interiorDimension());
        boolean onExterior = data.exteriorDimension() != null && viewDim.equals(data.exteriorDimension());
        // Vestibule portals are always the interior cabin doorway, whatever dimension the viewer
        // is in.
        if (tag != null && tag.endsWith(":vestibule")) {
            return DoorwayPortalLookKind.INTERIOR_CABIN;
        }
        // The same entry portal reads as the exterior main door from the exterior dimension and as
        // the vestibule doors from the interior.
        if (tag != null && tag.endsWith(":entry")) {
            if (onExterior) {
                return DoorwayPortalLookKind.EXTERIOR_MAIN;
            }
            if (onInterior) {
                return DoorwayPortalLookKind.VESTIBULE_DOORS;
            }
            return null;
        }
        // Untagged portals are classified by closeness to the saved door positions; the interior
        // door is tried first.
        if (onInterior) {
            BlockPos interiorDoor = data.interiorDoorPos();
            if (interiorDoor != null && portalNearDoorAnchor(portal, interiorDoor)) {
                return DoorwayPortalLookKind.INTERIOR_CABIN;
            }
        }
        if (onExterior && data.exteriorPos() != null && portalNearDoorAnchor(portal, data.exteriorPos())) {
            return DoorwayPortalLookKind.EXTERIOR_MAIN;
        }
        return null;
    }

    private static double portalAnchorDistanceSqr(Entity portal, BlockPos anchor) {
        return portal.getBoundingBox().getCenter().distanceToSqr(Vec3.atCenterOf(anchor));
    }

    @Nullable
    public static DoorwayPortalLook resolveDoorToggleLook(Player player) {
        DoorwayPortalLook look = doorwayPortalOnLookRay(player.level(), player);
        if (isDoorTogglePortalLook(look)) {
            return look;
        }
        // Falls back to the inflated-box search only, and only for entry portals seen from the
        // TARDIS's exterior dimension.
        return tuckedExteriorEntryLookForTrace(player);
    }

    @Nullable
    private static DoorwayPortalLook tuckedExteriorEntryLookForTrace(Player player) {
        if (!(player.level() instanceof ServerLevel standing)) {
            return null;
        }
        double reach = 4.0;
        Entity portal = findTardisPortalOnLookRay(standing, player, reach, 2.5);
        if (portal == null) {
            return null;
        }
        String tag = portalTagOf(portal);
        if (tag == null || !tag.endsWith(":entry")) {
            return null;
        }
        UUID tardisId = tardisIdFromPortalTag(tag);
        if (tardisId == null) {
            return null;
        }
        TardisData data = TardisSavedData.get(standing.getServer().overworld()).get(tardisId).orElse(null);
        if (data == null || data.exteriorDimension() == null
                || !standing.dimension().equals(data.exteriorDimension())) {
            return null;
        }
        return new DoorwayPortalLook(portal, data, DoorwayPortalLookKind.EXTERIOR_MAIN);
    }

    /**
     * Look ray hits an interior door (or vestibule) portal of a known TARDIS.
     */
    public static boolean playerLookTargetsInteriorTraversePortal(Level level, Player player) {
        DoorwayPortalLook look = doorwayPortalOnLookRay(level, player);
        // Fails when data is null, so off the server this always returns false.
        if (look == null || look.data() == null) {
            return false;
        }
        return look.kind() == DoorwayPortalLookKind.INTERIOR_CABIN;
    }

    /** Look ray lands on the main exterior ({@code :entry}) doorway portal. */
    public static boolean playerLookTargetsMainExteriorDoorwayPortal(Level level, Player player) {
        DoorwayPortalLook look = doorwayPortalOnLookRay(level, player);
        return look != null && look.kind() == DoorwayPortalLookKind.EXTERIOR_MAIN;
    }

    /** Front or inner-vestibule doors portal of a known TARDIS. */
    public static boolean isDoorTogglePortalLook(@Nullable DoorwayPortalLook look) {
        return look != null
                && look.data() != null
                && (look.kind() == DoorwayPortalLookKind.EXTERIOR_MAIN
                || look.kind() == DoorwayPortalLookKind.VESTIBULE_DOORS);
    }

    public static boolean playerLookTargetsDoorTogglePortal(Player player) {
        return isDoorTogglePortalLook(doorwayPortalOnLookRay(player.level(), player));
    }

    public static boolean playerLookTargetsDoorwayPortal(Level level, Player player) {
        return doorwayPortalOnLookRay(level, player) != null;
    }

    /**
     * Matches any doorway kind, not only the interior one.
     */
    @Deprecated
    public static boolean playerLookTargetsInteriorDoorwayPortal(Level level, Player player) {
        return playerLookTargetsDoorwayPortal(level, player);
    }

    @Nullable
    public static Entity findTardisPortalOnLookRay(Level level, Player player, double maxDistance) {
        return findTardisPortalOnLookRay(level, player, maxDistance, 0.0);
    }

    public static boolean lookHitsScannerPortal(Level level, Player player, double maxDistance) {
        // Inflated by 0.35 to tolerate near misses; a null portal yields a null tag and therefore
        // false.
        Entity portal = findTardisPortalOnLookRay(level, player, maxDistance, 0.35);
        String tag = portalTagOf(portal);
        return tag != null && tag.contains(":scanner:");
    }

    @Nullable
    private static Entity findTardisPortalOnLookRay(Level level, Player player, double maxDistance, double bboxInflate) {
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 end = eye.add(player.getViewVector(1.0f).scale(maxDistance));
        // Candidate query box only: the player's box stretched along the ray and grown by 1.0. The
        // real test is the per-portal clip below.
        AABB sweep = player.getBoundingBox()
                .expandTowards(end.subtract(eye))
                .inflate(1.0);
        Entity best = null;
        double bestDist = maxDistance;
        for (Entity entity : level.getEntities(player, sweep, TardisPortalManager::isTardisPortalEntity)) {
            AABB portalBox = entity.getBoundingBox();
            if (bboxInflate > 0) {
                portalBox = portalBox.inflate(bboxInflate);
            }
            Optional<Vec3> clip = portalBox.clip(eye, end);
            if (clip.isEmpty()) {
                continue;
            }
            double dist = eye.distanceTo(clip.get());
            // The nearest clip wins, and a clip at exactly maxDistance is not taken because the
            // comparison is strict.
            if (dist < bestDist) {
                bestDist = dist;
                best = entity;
            }
        }
        return best;
    }

    public static boolean portalOverlapsDoorAnchor(Entity portal, BlockPos anchor) {
        AABB portalBox = portal.getBoundingBox();
        // A one-block box around the anchor widened by 1.05 sideways and 2.75 vertically, about
        // 3.1 wide and 6.5 tall, so a tall doorway portal beside or above the anchor still counts.
        AABB doorVolume = new AABB(anchor).inflate(1.05, 2.75, 1.05);
        return portalBox.intersects(doorVolume);
    }

    public static boolean portalNearDoorAnchor(Entity portal, BlockPos anchor) {
        if (portalOverlapsDoorAnchor(portal, anchor)) {
            return true;
        }
        // Falls back to a centre distance of at most sqrt(20), about 4.47 blocks, from the anchor
        // block's centre.
        return portalAnchorDistanceSqr(portal, anchor) <= 20.0;
    }

    private static boolean isDoorBone(BoneInfo bone, Map<String, BoneInfo> bonesByName) {
        BoneInfo cursor = bone;
        // Walks up the parent chain, matching case-insensitively; the depth cap of 32 ends the
        // walk if parent names form a loop.
        for (int depth = 0; cursor != null && depth < 32; depth++) {
            if (cursor.name != null && cursor.name.toLowerCase().contains("door")) {
                return true;
            }
            cursor = cursor.parent == null ? null : bonesByName.get(cursor.parent);
        }
        return false;
    }

    private static boolean isDoorSideBone(BoneInfo bone, Map<String, BoneInfo> bonesByName, String needle) {
        BoneInfo cursor = bone;
        for (int depth = 0; cursor != null && depth < 32; depth++) {
            if (cursor.name != null && cursor.name.toLowerCase().contains(needle)) {
                return true;
            }
            cursor = cursor.parent == null ? null : bonesByName.get(cursor.parent);
        }
        return false;
    }

    private static boolean isPortalBone(BoneInfo bone, Map<String, BoneInfo> bonesByName) {
        BoneInfo cursor = bone;
        for (int depth = 0; cursor != null && depth < 32; depth++) {
            if (cursor.name != null && cursor.name.toLowerCase().contains("portal")) {
                return true;
            }
            cursor = cursor.parent == null ? null : bonesByName.get(cursor.parent);
        }
        return false;
    }

    private static Bounds applyParentRotations(BoneInfo bone, Map<String, BoneInfo> bonesByName) {
        boolean anyRotation = false;
        BoneInfo c = bone;
        while (c != null) {
            if (c.rotation != null && (c.rotation[0] != 0.0 || c.rotation[1] != 0.0 || c.rotation[2] != 0.0)) {
                anyRotation = true;
                break;
            }
            c = c.parent == null ? null : bonesByName.get(c.parent);
        }
        // With no rotation anywhere in the chain, the bone's own Bounds object is returned, not a
        // copy.
        if (!anyRotation) {
            return bone.bounds;
        }
        double[][] corners = new double[][]{
                {bone.bounds.minX, bone.bounds.minY, bone.bounds.minZ},
                {bone.bounds.maxX, bone.bounds.minY, bone.bounds.minZ},
                {bone.bounds.minX, bone.bounds.maxY, bone.bounds.minZ},
                {bone.bounds.maxX, bone.bounds.maxY, bone.bounds.minZ},
                {bone.bounds.minX, bone.bounds.minY, bone.bounds.maxZ},
                {bone.bounds.maxX, bone.bounds.minY, bone.bounds.maxZ},
                {bone.bounds.minX, bone.bounds.maxY, bone.bounds.maxZ},
                {bone.bounds.maxX, bone.bounds.maxY, bone.bounds.maxZ}
        };
        Bounds out = new Bounds();
        // Each of the eight corners is rotated through its own bone and then every ancestor,
        // innermost first, and the result is the axis-aligned box enclosing the rotated corners.
        for (double[] corner : corners) {
            double[] p = corner;
            BoneInfo cur = bone;
            while (cur != null) {
                // A rotating bone without a pivot is skipped here, even though it counts as
                // rotated in the check above.
                if (cur.rotation != null && cur.pivot != null
                        && (cur.rotation[0] != 0.0 || cur.rotation[1] != 0.0 || cur.rotation[2] != 0.0)) {
                    p = rotatePointAround(p, cur.pivot, cur.rotation);
                }
                cur = cur.parent == null ? null : bonesByName.get(cur.parent);
            }
            out.include(p[0], p[1], p[2], p[0], p[1], p[2]);
        }
        return out;
    }

    /**
     * Angles are in degrees and applied X, then Y, then Z about the pivot. Example: (1, 0, 0)
     * about the origin with Z = 90 becomes (0, 1, 0).
     */
    private static double[] rotatePointAround(double[] p, double[] pivot, double[] rotDeg) {
        double rx = Math.toRadians(rotDeg[0]);
        double ry = Math.toRadians(rotDeg[1]);
        double rz = Math.toRadians(rotDeg[2]);
        double cosX = Math.cos(rx);
        double sinX = Math.sin(rx);
        double cosY = Math.cos(ry);
        double sinY = Math.sin(ry);
        double cosZ = Math.cos(rz);
        double sinZ = Math.sin(rz);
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

    @Nullable
    private static double[] vec3Array(JsonArray arr) {
        // Returns null when there are fewer than three elements; any elements past the third are
        // ignored.
        if (arr == null || arr.size() < 3) {
            return null;
        }
        return new double[]{
                arr.get(0).getAsDouble(),
                arr.get(1).getAsDouble(),
                arr.get(2).getAsDouble()
        };
    }

    private static void addCube(Bounds bounds, JsonObject cube) {
        JsonArray origin = cube.getAsJsonArray("origin");
        JsonArray size = cube.getAsJsonArray("size");
        // Cubes missing origin or size, or with fewer than three values in either, are skipped
        // without touching the bounds.
        if (origin == null || size == null || origin.size() < 3 || size.size() < 3) {
            return;
        }
        double minX = origin.get(0).getAsDouble();
        double minY = origin.get(1).getAsDouble();
        double minZ = origin.get(2).getAsDouble();
        // The origin is taken as the minimum corner and size is added to it.
        double maxX = minX + size.get(0).getAsDouble();
        double maxY = minY + size.get(1).getAsDouble();
        double maxZ = minZ + size.get(2).getAsDouble();
        bounds.include(minX, minY, minZ, maxX, maxY, maxZ);
    }

}
