package com.garnelia.gallifreyslegacy.compat.portalclip;

import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.ducks.IEEntity;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.animation.UnilateralPortalState;
import qouteall.imm_ptl.core.portal.shape.PortalShape;
import qouteall.imm_ptl.core.render.CrossPortalEntityRenderer;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Keeps entities, and the local player in particular, clipped against TARDIS doorway portals
 * they straddle under Immersive Portals.
 */
public final class LocalPlayerPortalClip {
    // Distance from the portal plane within which a box counts as straddling it.
    private static final double PLANE_SLAB = 0.75;

    /**
     * Cached once found. The lookup repeats while it stays null.
     */
    @Nullable private static Field collidedEntitiesF;

    private LocalPlayerPortalClip() {}

    /**
     * Whether the collision mark between the entity and this TARDIS portal should be kept for clipping:
     * the portal must accept the entity and the box must lie within the plane slab.
     */
    public static boolean shouldKeepCollisionForClip(Entity entity, @Nullable Portal portal, AABB box) {
        // A portal whose queries throw is treated as not colliding, so the mark is dropped rather
        // than the exception escaping.
        if (entity == null || portal == null || box == null) {
            return false;
        }
        if (!TardisPortalManager.isTardisPortalEntity(portal)) {
            return false;
        }
        try {
            if (!portal.canCollideWithEntity(entity)) {
                return false;
            }
            return boxIntersectsPortalSlab(portal, box, PLANE_SLAB);
        } catch (RuntimeException ignored) {
            // inconsistent portal state — treat as not colliding
            return false;
        }
    }

    /** Whether the local player's bounding box straddles this TARDIS portal. */
    public static boolean playerNeedsImmPtlClip(@Nullable Portal portal) {
        if (portal == null || !TardisPortalManager.isTardisPortalEntity(portal)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return false;
        }
        try {
            return boxIntersectsPortalSlab(portal, player.getBoundingBox(), PLANE_SLAB);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** TARDIS portal the player currently straddles, or null. */
    @Nullable
    public static Portal portalForOuterClip(LocalPlayer player) {
        return findClipSanchezPortal(player);
    }

    /** Marks the local player as colliding with the straddled TARDIS portal so it is rendered cross-portal. */
    public static void armDualRenderBeforeEntities() {
        // Runs only in the outer pass, not inside portal rendering. First the player is marked as
        // colliding, then it is added to the cross-portal renderer's set. Catching Throwable
        // covers Immersive Portals classes that fail to link.
        if (!ImmersivePortalsClipCompat.isImmersivePortalsLoaded()) {
            return;
        }
        try {
            if (PortalRendering.isRendering()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            if (player == null || mc.level == null || !(player instanceof IEEntity ie)) {
                return;
            }
            Portal portal = findClipSanchezPortal(player);
            if (portal == null) {
                return;
            }
            ie.ip_notifyCollidingWithPortal(portal);
            putCollidedEntity(player);
        } catch (Throwable ignored) {
            // optional compat; failures are silently ignored
        }
    }

    /** Whether the box still lies within the portal's plane slab. */
    public static boolean boxStillStraddlesPortal(Portal portal, AABB box) {
        return boxIntersectsPortalSlab(portal, box, PLANE_SLAB);
    }

    /**
     * Whether {@code box} lies in the portal's projection
     * ({@link qouteall.imm_ptl.core.portal.shape.PortalShape#isBoxInPortalProjection}) and its corners
     * span the band within {@code slab} of the portal plane.
     */
    private static boolean boxIntersectsPortalSlab(Portal portal, AABB box, double slab) {
        // Projection test first, then the range of signed corner distances must overlap (-slab,
        // slab). Example: normal (0,0,1), origin z=10, box z 9.6..10.3 gives -0.4..0.3, which
        // straddles. Box z 11..11.6 gives min 1.0, which is not below 0.75, so it does not
        // straddle.
        UnilateralPortalState state = portal.getThisSideState();
        PortalShape shape = portal.getPortalShape();
        if (state == null || shape == null) {
            return false;
        }
        if (!shape.isBoxInPortalProjection(state, box)) {
            return false;
        }
        Vec3 normal = portal.getNormal();
        Vec3 origin = state.position();
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (double x : new double[]{box.minX, box.maxX}) {
            for (double y : new double[]{box.minY, box.maxY}) {
                for (double z : new double[]{box.minZ, box.maxZ}) {
                    // Signed distance of the corner along the normal. It is in blocks when the
                    // normal has unit length.
                    double d = (x - origin.x) * normal.x + (y - origin.y) * normal.y + (z - origin.z) * normal.z;
                    min = Math.min(min, d);
                    max = Math.max(max, d);
                }
            }
        }
        return min < slab && max > -slab;
    }

    /**
     * Prefers the portal already marked as colliding while it still straddles. Otherwise picks the
     * live TARDIS portal within 3 blocks of the box that is nearest the body centre at half
     * height. Ties keep the first found. Returns null when none straddles.
     */
    private static Portal findClipSanchezPortal(LocalPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        AABB box = player.getBoundingBox();
        if (player instanceof IEEntity ie) {
            Portal held = ie.ip_getCollidingPortal();
            if (held != null
                    && TardisPortalManager.isTardisPortalEntity(held)
                    && boxIntersectsPortalSlab(held, box, PLANE_SLAB)) {
                return held;
            }
        }
        Portal best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        Vec3 body = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        for (Portal portal : mc.level.getEntitiesOfClass(
                Portal.class,
                box.inflate(3.0),
                p -> p.isAlive() && TardisPortalManager.isTardisPortalEntity(p))) {
            if (!boxIntersectsPortalSlab(portal, box, PLANE_SLAB)) {
                continue;
            }
            double score = portal.getDistanceToNearestPointInPortal(body);
            if (score < bestScore) {
                bestScore = score;
                best = portal;
            }
        }
        return best;
    }

    /**
     * The entity is stored with a null value. The map is a WeakHashMap, so the entry does not keep
     * the entity alive.
     */
    private static void putCollidedEntity(Entity entity) {
        try {
            if (collidedEntitiesF == null) {
                collidedEntitiesF = CrossPortalEntityRenderer.class.getDeclaredField("collidedEntities");
                collidedEntitiesF.setAccessible(true);
            }
            @SuppressWarnings("unchecked")
            WeakHashMap<Entity, Object> map = (WeakHashMap<Entity, Object>) collidedEntitiesF.get(null);
            if (map != null) {
                map.put(entity, null);
            }
        } catch (ReflectiveOperationException ignored) {
            // field unavailable — leave the map untouched
        }
    }
}
