package com.garnelia.gallifreyslegacy.portal;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/** Internal: spin-coupling state + the spinning-door orientation/link apply. */
final class DoorPortalSpin {
    /** Per-portal base transform, captured once: immutable axes + the spin-0 link. */
    private record Base(Vec3 axisW, Vec3 axisH, double linkDegrees, boolean yawLink, String tag,
            float unspunYaw) {}

    /**
     * Keyed by portal UUID. An entry lives from the first non-rest spin (or a held rest) until the
     * portal comes back to spin 0 unheld, or until releaseExcept drops it.
     */
    private static final java.util.Map<java.util.UUID, Base> BASES = new ConcurrentHashMap<>();
    /** Baked spin per portal tag (portalTag -> bakedYaw), written when an exterior base is captured and
     *  read by the interior side with the same tag. */
    private static final java.util.Map<String, Float> BAKED = new ConcurrentHashMap<>();

    private DoorPortalSpin() {}

    /** Server: orient the TARDIS's live portal to {@code spin}. Exterior is the animating side; the
     *  interior side only gets the mirrored link. No-op for anything that is not a live portal entity. */
    static void apply(Entity entity, float spin, boolean exterior) {
        apply(entity, spin, exterior, Float.NaN, false);
    }

    /**
     * @param unspunYaw the door's canonical UNSPUN yaw, or NaN if unknown. Used to derive the baked spin
     *     on capture and to reseat a cached base when the door's yaw changed.
     * @param holdBase when true the per-portal base is kept at spin 0; when false it is dropped at spin 0.
     */
    static void apply(Entity entity, float spin, boolean exterior, float unspunYaw, boolean holdBase) {
        if (!(entity instanceof Portal portal) || !portal.isAlive()) return;
        java.util.UUID id = portal.getUUID();
        Base base = BASES.get(id);
        // If the door's unspun yaw moved since capture, the cached base is stale -> reseat it: rotate the
        // axes by the yaw delta, shift the link.
        if (base != null && !Float.isNaN(unspunYaw) && !Float.isNaN(base.unspunYaw)) {
            // wrapDegrees keeps the delta in [-180, 180), so a base of 350 and a new yaw of 10
            // give -20, not 340. Drifts of 1 degree or less keep the cached base.
            float delta = Mth.wrapDegrees(base.unspunYaw - unspunYaw);
            if (Math.abs(delta) > 1.0F) {
                base = reseat(base, unspunYaw, delta, exterior);
                BASES.put(id, base);
            }
        }
        if (base == null) {
            // At a pure rest pose (and not being held) do not seed a base; leave the portal as it is.
            if (spin == 0.0F && !holdBase) return;
            base = capture(portal, spin, exterior, unspunYaw);
            BASES.put(id, base);
        }

        if (exterior) {
            orient(portal, base.axisW, base.axisH, spin);
            // The exterior and interior links are mirrored. With link 90 and spin 30, the exterior
            // links at 60 and the interior at 120.
            if (base.yawLink) link(portal, base.linkDegrees - spin);
        } else if (base.yawLink) {
            link(portal, base.linkDegrees + spin);
        }
        // Runs after both the orientation and the link are set, so the caches see the final
        // transform.
        touch(portal);
        // Unless held, the base is dropped at rest and captured again on the next spin.
        if (!holdBase && spin == 0.0F) BASES.remove(id);
    }

    /** Drop bases (and baked spins) for portals NOT mapped to a currently-piloted TARDIS; with no piloted
     *  TARDIS everything is dropped. */
    static void releaseExcept(Set<java.util.UUID> pilotedTardisIds) {
        if (pilotedTardisIds == null || pilotedTardisIds.isEmpty()) {
            BASES.clear();
            BAKED.clear();
            return;
        }
        BASES.entrySet().removeIf(e -> {
            // A tag that yields no TARDIS id always drops its entry.
            java.util.UUID t = TardisPortalManager.tardisIdFromPortalTag(e.getValue().tag);
            return t == null || !pilotedTardisIds.contains(t);
        });
        BAKED.keySet().removeIf(tag -> {
            java.util.UUID t = TardisPortalManager.tardisIdFromPortalTag(tag);
            return t == null || !pilotedTardisIds.contains(t);
        });
    }

    // ----------------------------- one-shot capture ------------------------------

    private static Base capture(Portal portal, float spin, boolean exterior, float unspunYaw) {
        String tag = portal.portalTag;
        float baked = 0F;
        if (exterior) {
            // Derive the spin already baked into the live orientation (0 without an unspun yaw) and
            // remember it for the interior side with the same tag.
            baked = bakedSpin(portal, unspunYaw, spin);
            // An interior captured before its exterior finds nothing here and uses a baked spin of
            // 0.
            if (tag != null) BAKED.put(tag, baked);
        } else if (tag != null) {
            // Interior: reuse the baked spin stored for the same tag.
            baked = BAKED.getOrDefault(tag, 0F);
        }

        Vec3 rawW = portal.getAxisW();
        Vec3 rawH = portal.getAxisH();
        Vec3 axisW, axisH;
        if (rawW == null || rawH == null) {
            axisW = new Vec3(1, 0, 0);
            axisH = new Vec3(0, 1, 0);
        } else if (exterior) {
            // Strip the baked spin so the stored base is the spin-0 orientation.
            if (Math.abs(baked) > 0.01F) {
                axisW = rotateYaw(rawW, -baked);
                axisH = rotateYaw(rawH, -baked);
            } else {
                axisW = rawW;
                axisH = rawH;
            }
        } else {
            // Interior axes are adopted as-is.
            axisW = rawW;
            axisH = rawH;
        }
        // An exterior portal wider than tall whose width axis is horizontal and height axis vertical
        // gets its axes swapped.
        if (exterior && portal.getWidth() > portal.getHeight()
                && Math.abs(axisW.y) < 0.5 && Math.abs(axisH.y) > 0.5) {
            // After this swap, axisW is the vertical axis and axisH the horizontal one.
            Vec3 t = axisW; axisW = axisH; axisH = t;
        }

        // Link by the portal's original yaw when its rotation is about the vertical axis (or negligible);
        // otherwise the rotation is left alone.
        boolean yawLink = true;
        double link = 0;
        DQuaternion rot = portal.getRotation();
        if (rot != null) {
            Vec3 axis = rot.getRotatingAxis();
            double angDeg = rot.getRotatingAngleDegrees();
            // This flips the sign so the angle is measured about +Y. An axis pointing down with 30
            // degrees becomes -30.
            if (axis != null && axis.y < 0) angDeg = -angDeg;
            boolean pureYaw = axis == null
                    || (Math.abs(axis.y) > 0.85 && Math.abs(axis.x) < 0.25 && Math.abs(axis.z) < 0.25);
            if (pureYaw || Math.abs(angDeg) < 0.05) {
                // The baked spin is added on the exterior and subtracted on the interior, matching
                // the opposite signs of spin in apply.
                link = angDeg + (exterior ? baked : -baked);
            } else {
                yawLink = false;
            }
        }
        return new Base(axisW, axisH, link, yawLink, tag, unspunYaw);
    }

    // ----------------------------- reseat on recreate ----------------------------

    /** The door moved to a new canonical yaw ({@code newUnspun}); rotate the cached axes by the
     *  yaw {@code delta} and shift the yaw link accordingly. */
    private static Base reseat(Base base, float newUnspun, float delta, boolean exterior) {
        if (!exterior) {
            // Interior: only the yaw link shifts with the door's yaw.
            return new Base(base.axisW, base.axisH, base.linkDegrees + delta, base.yawLink, base.tag, newUnspun);
        }
        return new Base(rotateYaw(base.axisW, delta), rotateYaw(base.axisH, delta),
                base.linkDegrees - delta, base.yawLink, base.tag, newUnspun);
    }

    // ----------------------------- yaw helpers -----------------------------------

    /** The spin already baked into a door portal: if its live yaw is closer to the spun yaw
     *  ({@code unspunYaw - spin}) than to {@code unspunYaw}, the offset of the live yaw from the unspun
     *  yaw; otherwise 0. Also 0 when no unspun yaw is given. */
    private static float bakedSpin(Portal portal, float unspunYaw, float spin) {
        if (Float.isNaN(unspunYaw)) return 0F;
        float live = yawOf(portal.getNormal());
        float withoutSpin  = Math.abs(Mth.wrapDegrees(live - unspunYaw));
        float withSpin     = Math.abs(Mth.wrapDegrees(live - Mth.wrapDegrees(unspunYaw - spin)));
        // The 0.05 margin keeps an ambiguous pose at 0. Example: unspun 90, spin 30, live 60 gives
        // withoutSpin 30 and withSpin 0, so baked is 30.
        return (withSpin + 0.05F < withoutSpin) ? Mth.wrapDegrees(unspunYaw - live) : 0F;
    }

    private static float yawOf(Vec3 n) {
        if (n == null || n.x * n.x + n.z * n.z <= 1.0e-8) return 0F;
        // A normal of (0,0,1) gives 0 and (-1,0,0) gives 90. A near-vertical normal has no yaw and
        // returns 0.
        return (float) Math.toDegrees(Math.atan2(-n.x, n.z));
    }

    private static void orient(Portal portal, Vec3 w, Vec3 h, float deg) {
        portal.setOrientationAndSize(rotateYaw(w, deg), rotateYaw(h, deg),
                portal.getWidth(), portal.getHeight());
    }

    /** Rotate a vector about world Y by {@code deg}. */
    private static Vec3 rotateYaw(Vec3 v, float deg) {
        double r = Math.toRadians(deg);
        double c = Math.cos(r), s = Math.sin(r);
        // Example: rotating (1,0,0) by 90 gives (0,0,-1). Y is never changed.
        return new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }

    private static void link(Portal portal, double deg) {
        // This maps any angle into [0, 360), so -10 becomes 350. Angles within 0.05 of a full turn
        // use the identity rotation.
        double norm = ((deg % 360.0) + 360.0) % 360.0;
        DQuaternion q = (norm < 0.05 || norm > 359.95)
                ? DQuaternion.identity
                : DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), deg);
        portal.setRotationTransformation(q);
    }

    /** Call the portal's {@code updateCache} reflectively, if present, so its caches recompute. */
    private static void touch(Portal portal) {
        try {
            ((Object) portal).getClass().getMethod("updateCache").invoke(portal);
        } catch (Throwable ignored) {
            // best-effort
        }
    }
}
