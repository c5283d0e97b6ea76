/*
 * Detects at runtime whether Immersive Portals and Create are both loaded, and answers two entity
 * questions: is it an Immersive Portals portal, and is it part-way through a portal transition.
 * The portal class and the Entity method `ip_isRecentlyCollidingWithPortal` are looked up by
 * reflection on first need and cached in static fields. If either lookup fails, both are left null
 * and both queries report false from then on. logStartup writes its message at most once per run.
 */
package com.garnelia.gallifreyslegacy.compat.create;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Gameplay bridge between Create and Immersive Portals.
 *
 * <p>Detection is runtime-only (reflection), so this class loads without
 * Immersive Portals on the classpath.
 */
public final class ImmersivePortalsCreateCompat {
    private static final String CREATE_MOD_ID = "create";
    private static final String PORTAL_CLASS = "qouteall.imm_ptl.core.portal.Portal";

    /**
     * Cached by ensurePortalClass; null when the probe failed, which makes isImmersivePortalEntity
     * return false.
     */
    @Nullable private static Class<?> portalClass;
    @Nullable private static Method ipRecentlyColliding;
    private static boolean probed;
    /**
     * Guards logStartup so the active message is logged only once even if it is called repeatedly.
     */
    private static boolean loggedActive;

    private ImmersivePortalsCreateCompat() {
    }

    public static boolean isActive() {
        return ImmersivePortalsClipCompat.isImmersivePortalsLoaded()
                && ImmersivePortalsClipCompat.isModLoaded(CREATE_MOD_ID);
    }

    public static void logStartup() {
        if (isActive() && !loggedActive) {
            loggedActive = true;
            TardisMod.LOGGER.info("Create + Immersive Portals gameplay compat active — portal entities ignore pistons and contraption collision (IP #1197)");
        }
    }

    public static boolean isImmersivePortalEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        ensurePortalClass();
        return portalClass != null && portalClass.isInstance(entity);
    }

    /**
     * True while the entity has a portal cooldown or Immersive Portals reports a
     * recent portal collision. Safe to call for any entity; returns false for null.
     */
    public static boolean isInPortalTransition(@Nullable Entity entity) {
        if (entity == null) {
            return false;
        }
        // A positive vanilla portal cooldown already counts as a transition, so the reflective
        // call is skipped.
        if (entity.getPortalCooldown() > 0) {
            return true;
        }
        return ipRecentlyCollidingWithPortal(entity);
    }

    private static boolean ipRecentlyCollidingWithPortal(Entity entity) {
        ensurePortalClass();
        if (ipRecentlyColliding == null) {
            return false;
        }
        try {
            Object result = ipRecentlyColliding.invoke(entity);
            // Anything other than a Boolean true, including null, counts as not colliding.
            return result instanceof Boolean b && b;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static void ensurePortalClass() {
        if (probed) {
            return;
        }
        // Set before the lookup, so a failed probe is never retried on later calls.
        probed = true;
        try {
            portalClass = Class.forName(PORTAL_CLASS);
            // getMethod finds only public methods, inherited ones included; if it throws, the
            // catch clears portalClass as well, so a partial success is discarded.
            ipRecentlyColliding = Entity.class.getMethod("ip_isRecentlyCollidingWithPortal");
        } catch (ReflectiveOperationException ignored) {
            portalClass = null;
            ipRecentlyColliding = null;
        }
    }
}
