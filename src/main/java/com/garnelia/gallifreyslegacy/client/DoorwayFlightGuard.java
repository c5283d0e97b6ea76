/*
 * Answers, during rendering, whether a portal is a door of a Tardis the client has been told is
 * piloted. setPiloted fills a shared id set; pilotedDoor matches a portal's tag against it, and
 * the eye check adds a distance test against the camera of the current portal pass or the main
 * camera.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

public final class DoorwayFlightGuard {

    /**
     * Concurrent set, because setPiloted clears and refills it in two steps while render code may
     * be reading it.
     */
    private static final Set<UUID> PILOTED = ConcurrentHashMap.newKeySet();
    /**
     * Largest distance from the door's plane, on either side, that still counts as inside.
     */
    private static final double PLANE = 0.08;
    private static final double INSIDE = 0.12;

    private DoorwayFlightGuard() {}

    /**
     * Replaces the whole set; null leaves it empty, so no door counts as piloted.
     */
    public static void setPiloted(Set<UUID> ids) {
        PILOTED.clear();
        if (ids != null) PILOTED.addAll(ids);
    }

    /** Whether the portal is a door of a currently piloted Tardis. */
    public static boolean ignoreMovingDoor(Portal portal) {
        return pilotedDoor(portal);
    }

    /** Whether the rendering eye sits within the plane and bounds of a piloted Tardis door. */
    public static boolean eyeIsInsidePilotedDoor(Portal portal) {
        if (!pilotedDoor(portal)) return false;
        Vec3 eye = renderingEye();
        if (eye == null) return false;
        if (Math.abs(portal.getDistanceToPlane(eye)) > PLANE) return false;
        // Passes only if both tests hold, e.g. 0.05 from the plane and 0.10 from the nearest point
        // in the door.
        return portal.getDistanceToNearestPointInPortal(eye) <= INSIDE;
    }

    private static Vec3 renderingEye() {
        if (PortalRendering.isRendering()) {
            Vec3 rendered = PortalRendering.getRenderingCameraPos();
            if (rendered != null) return rendered; // the portal pass's own camera
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Null before the game renderer exists, which makes the eye check false.
        if (minecraft.gameRenderer == null) return null;
        return minecraft.gameRenderer.getMainCamera().getPosition();
    }

    private static boolean pilotedDoor(Portal portal) {
        if (portal == null || PILOTED.isEmpty()) return false;
        String tag = portal.portalTag;
        // Scanner and vestibule portals also carry the mod prefix, so they are ruled out here as
        // doors.
        if (tag == null || !tag.startsWith(ClientTardisPortals.TAG_PREFIX)
                || tag.contains(":scanner:") || tag.contains(":vestibule")) return false;
        UUID id = TardisPortalManager.tardisIdFromPortalTag(tag);
        return id != null && PILOTED.contains(id);
    }
}
