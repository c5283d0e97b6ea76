package com.garnelia.gallifreyslegacy.portal;

import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.animation.UnilateralPortalState;

/** Pushes entities out of solid blocks behind a TARDIS portal's plane. Entities that recently hopped
 *  through one of our portals get a short window with different rules; otherwise only deep breaches
 *  behind the plane are corrected. */
public final class PortalExitUnstick {

    private PortalExitUnstick() {
    }

    private static final double REACH = 2.4; // search padding around portals and entities
    private static final double PLANE_CLEARANCE = 0.12; // block parts centred this far in front of the plane don't count
    private static final double STEP = 0.08;
    private static final int MAX_STEPS = 20;
    /** How far the this-side exclusion reaches back behind the portal plane. */
    private static final double THIS_SIDE_HOLE_DEPTH = 2.0;
    private static final double THIS_SIDE_HOLE_FRONT = 0.25;
    private static final double CROSSING_PLANE = 0.35; // depth behind the plane that counts as a deep breach
    private static final int POST_HOP_TICKS = 16;
    private static final int UNSTICK_GRACE_TICKS = 4;
    /**
     * These maps are weak on the entity, so entries vanish once the entity is collected. Expired
     * hop windows are removed lazily by inHopWindow.
     */
    private static final WeakHashMap<Entity, Long> hopUntilTick = new WeakHashMap<>();
    private static final WeakHashMap<Entity, Long> syncedUntilTick = new WeakHashMap<>();
    private static final double CLEAR_MARGIN = 0.06;

    /** Mark an entity as having just hopped through one of our portals; opens a short window
     *  (POST_HOP_TICKS). */
    public static void onPortalTeleport(Entity entity) {
        if (entity == null || entity.level() == null) return;
        // A new hop restarts the window: it now ends 16 game ticks from the current tick.
        hopUntilTick.put(entity, entity.level().getGameTime() + POST_HOP_TICKS);
    }

    // ----------------------------- this-side mouth protection -----------------------------

    /** A box around the portal's this-side shape, reaching a little in front of the plane and
     *  {@link #THIS_SIDE_HOLE_DEPTH} behind it; empty if the portal's state or shape is unavailable. */
    public static VoxelShape thisSideExclusion(Portal portal) {
        if (portal == null) return Shapes.empty();
        try {
            UnilateralPortalState state = portal.getThisSideState();
            if (state == null || portal.getPortalShape() == null) return Shapes.empty();
            AABB box = portal.getPortalShape().getBoundingBox(state, true, 0.0);
            Vec3 normal = state.getNormal();
            if (normal == null || normal.lengthSqr() < 1e-8) return Shapes.empty();
            Vec3 n = normal.normalize();
            // The hole spans from 0.25 in front of the plane to 2.0 behind it, covering the full
            // portal box at both offsets.
            AABB hole = box.move(n.scale(THIS_SIDE_HOLE_FRONT)).minmax(box.move(n.scale(-THIS_SIDE_HOLE_DEPTH)));
            return Shapes.create(hole);
        } catch (RuntimeException ignored) {
            return Shapes.empty();
        }
    }

    // ----------------------------- live collision protect -----------------------------

    /** For every live TARDIS portal in the level: disable its destination-wall blocking and, if a player
     *  or a recently-hopped entity is nearby, try to unstick the entities around it. */
    public static void unstickNearPortals(ServerLevel level) {
        if (level == null) return;

        TardisPortalManager.forEachLivePortal(level, raw -> {
            if (!(raw instanceof Portal mouth)) return;
            TardisPortalManager.disableDestWallBlocking(mouth);
            AABB cell = mouth.getBoundingBox().inflate(REACH);
            // Portals with no player or hopped entity nearby skip the entity scan entirely.
            if (!someoneNear(level, cell)) return;
            List<Entity> nearby = level.getEntities(mouth, cell, PortalExitUnstick::canUnstick);
            for (Entity e : nearby) unstick(e);
        });
    }

    /** True if a player OR a recently-hopped entity in this level is inside the portal's region. */
    private static boolean someoneNear(ServerLevel level, AABB cell) {
        for (ServerPlayer p : level.players()) {
            if (p.getBoundingBox().intersects(cell)) return true;
        }
        for (Entity e : hopUntilTick.keySet()) {
            if (e != null && e.level() == level && e.isAlive() && e.getBoundingBox().intersects(cell)) return true;
        }
        return false;
    }

    /**
     * If the entity's bounding box overlaps solid blocks behind the nearest TARDIS portal's plane, step it
     * out along the portal normal until it is clear; if no step within {@link #MAX_STEPS} clears it, the
     * entity is put back where it was.
     */
    public static void unstick(Entity entity) {
        if (!canUnstick(entity)) return;
        Level level = entity.level();
        Portal portal = nearestTardisPortal(entity);
        if (portal == null) return;
        Vec3 n = portal.getNormal();
        if (n == null || n.lengthSqr() < 1e-8) return;
        n = n.normalize();
        Vec3 planePoint = portal.getOriginPos();

        // Signed distance of the eye from the plane. Negative means behind the portal.
        double d = entity.getEyePosition().subtract(planePoint).dot(n);

        boolean hop = inHopWindow(entity);
        // Right after a hop, leave the entity alone for a few ticks.
        if (hop && inUnstickGrace(entity)) return;

        // A hop through a floor or ceiling portal is never unstuck.
        if (hop && Math.abs(n.y) >= 0.5) return;

        // Not a hop: deep breach behind the plane only.
        if (!hop && d > -CROSSING_PLANE) return;

        // Walking into the mouth needs no correction.
        if (hop && walkingIntoMouth(entity, portal, d, n)) return;

        // Need an actual solid overlap behind the plane before acting.
        if (!overlapsBackingSolid(level, entity.getBoundingBox(), planePoint, n)) return;

        // Step out along the normal until clear of the backing solid, with a small margin.
        Vec3 origin = entity.position();
        // At most 20 steps of 0.08, so an entity is moved at most 1.6 blocks along the normal.
        for (int i = 1; i <= MAX_STEPS; i++) {
            Vec3 candidate = origin.add(n.scale(STEP * i));
            entity.setPos(candidate.x, candidate.y, candidate.z);
            AABB box = entity.getBoundingBox();
            if (!overlapsBackingSolid(level, box, planePoint, n)
                    && !overlapsBackingSolid(level, box.move(n.scale(-CLEAR_MARGIN)), planePoint, n)) {
                // A small push along the normal carries the entity further away from the solid.
                entity.setDeltaMovement(entity.getDeltaMovement().add(n.scale(0.05)));
                entity.hasImpulse = true;
                syncIfDue(entity);
                return;
            }
        }
        // If no step cleared the entity, it goes back to its exact starting position.
        entity.setPos(origin.x, origin.y, origin.z);
    }

    /** Sync at most once per POST_HOP_TICKS per entity. */
    private static void syncIfDue(Entity entity) {
        Long until = syncedUntilTick.get(entity);
        long now = entity.level() != null ? entity.level().getGameTime() : 0L;
        // The sync is throttled per entity to once per 16 ticks.
        if (until != null && now < until) return;
        sync(entity);
        if (entity.level() != null) syncedUntilTick.put(entity, entity.level().getGameTime() + POST_HOP_TICKS);
    }

    // ----------------------------- mouth hop detection -----------------------------

    /** True while {@code entity} is in its post-hop window (recently hopped through one of our portals).
     *  Expired windows are removed from {@link #hopUntilTick}. */
    private static boolean inHopWindow(Entity entity) {
        Long until = hopUntilTick.get(entity);
        if (until == null || entity.level() == null) return false;
        if (entity.level().getGameTime() >= until) { hopUntilTick.remove(entity); return false; }
        return true;
    }

    /** True during the first UNSTICK_GRACE_TICKS of the post-hop window. */
    private static boolean inUnstickGrace(Entity entity) {
        Long until = hopUntilTick.get(entity);
        if (until == null || entity.level() == null) return false;
        long remaining = until - entity.level().getGameTime();
        // At the hop, remaining is 16. It stays above 12 for ticks 0 to 3 after the hop.
        return remaining > POST_HOP_TICKS - UNSTICK_GRACE_TICKS;
    }

    /** A genuine walk-INTO-the-mouth motion: moving toward the plane AND close to the portal. */
    private static boolean walkingIntoMouth(Entity entity, Portal portal, double depth, Vec3 planeNormal) {
        if (depth <= -CROSSING_PLANE) return false; // already deep behind the plane
        Vec3 vel = entity.getDeltaMovement();
        // Written as a negated comparison so a NaN velocity also returns false.
        if (!(vel.dot(planeNormal) < -0.02)) return false; // not meaningfully moving toward the plane
        return portal.getDistanceToNearestPointInPortal(entity.position()) < 1.6;
    }

    private static boolean canUnstick(Entity entity) {
        if (entity == null || entity.level() == null || !entity.isAlive()) return false;
        if (entity.noPhysics) return false;
        if (entity instanceof Portal) return false;
        if (TardisPortalManager.isTardisPortalEntity(entity)) return false;
        if (entity instanceof Projectile) return false;
        if (entity instanceof Player p && p.isSpectator()) return false;
        return true;
    }

    /** True if {@code box} overlaps a solid block part whose centre lies behind the portal plane or less
     *  than PLANE_CLEARANCE in front of it. */
    private static boolean overlapsBackingSolid(Level level, AABB box, Vec3 planePoint, Vec3 planeNormal) {
        AABB b = box.deflate(0.02); // tiny inset so merely touching a block isn't a hit
        int x0 = Mth.floor(b.minX), x1 = Mth.floor(b.maxX);
        int y0 = Mth.floor(b.minY), y1 = Mth.floor(b.maxY);
        int z0 = Mth.floor(b.minZ), z1 = Mth.floor(b.maxZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            pos.set(x, y, z);
            BlockState state = level.getBlockState(pos);
            // A block with an empty collision shape that still blocks motion counts as its full block.
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (shape.isEmpty()) {
                // A non-empty shape is tested part by part below. An empty shape counts only if
                // the block still blocks motion.
                if (!state.blocksMotion()) continue;
                AABB boxAt = new AABB(pos);
                if (boxAt.intersects(b) && boxAt.getCenter().subtract(planePoint).dot(planeNormal) < PLANE_CLEARANCE) {
                    return true;
                }
            }
            else for (AABB part : shape.toAabbs()) {
                AABB world = part.move(x, y, z);
                if (!world.intersects(b)) continue;
                if (!(world.getCenter().subtract(planePoint).dot(planeNormal) < PLANE_CLEARANCE)) continue;
                return true;
            }
        }
        return false;
    }

    /** Nearest TARDIS portal entity within REACH. */
    private static Portal nearestTardisPortal(Entity entity) {
        AABB search = entity.getBoundingBox().inflate(REACH);
        Portal best = null;
        double bestDist = Double.MAX_VALUE;
        for (Portal portal : entity.level().getEntitiesOfClass(Portal.class, search,
                TardisPortalManager::isTardisPortalEntity)) {
            double dist = portal.getDistanceToNearestPointInPortal(entity.position());
            if (dist < bestDist) {
                bestDist = dist;
                best = portal;
            }
        }
        // The box search can return portals whose nearest point is beyond REACH. Those are
        // rejected here.
        return bestDist <= REACH ? best : null;
    }

    private static void sync(Entity entity) {
        // Players get a position teleport to their current spot so the client matches the server.
        if (entity instanceof ServerPlayer sp) {
            // Teleporting to the current position forces the client to adopt the corrected server
            // position.
            sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
        }
    }
}
