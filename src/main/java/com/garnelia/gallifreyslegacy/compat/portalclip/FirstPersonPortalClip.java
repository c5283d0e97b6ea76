/*
 * Turns on Immersive Portals outer clipping for the local player's first-person draw while the
 * player straddles a door portal, then turns it off again. begin and end must bracket the draw on
 * the same thread, and ACTIVE records whether begin enabled clipping so that end only disables
 * what was turned on. Nothing is done inside a portal pass, and the portal the player is colliding
 * with is used first if the bounding box still straddles it.
 */
package com.garnelia.gallifreyslegacy.compat.portalclip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import qouteall.imm_ptl.core.ducks.IEEntity;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.FrontClipping;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * IP outer clipper for local-player first-person rendering while straddling a door
 * (see LocalPlayerPortalClip).
 */
public final class FirstPersonPortalClip {

    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private FirstPersonPortalClip() {
    }

    public static void begin() {
        // Cleared first, so any early return or exception leaves end with nothing to undo.
        ACTIVE.set(Boolean.FALSE);
        if (!ImmersivePortalsClipCompat.isImmersivePortalsLoaded()) {
            return;
        }
        try {
            if (PortalRendering.isRendering()) {
                return;
            }
            Portal portal = findStraddlingPortal();
            if (portal == null) {
                return;
            }
            FrontClipping.setupOuterClipping(new PoseStack(), portal);
            ACTIVE.set(Boolean.TRUE);
        } catch (Throwable ignored) {
        }
    }

    public static void end() {
        // The thread-local is removed on both paths.
        if (!Boolean.TRUE.equals(ACTIVE.get())) {
            ACTIVE.remove();
            return;
        }
        ACTIVE.remove();
        try {
            FrontClipping.disableClipping();
        } catch (Throwable ignored) {
        }
    }

    private static Portal findStraddlingPortal() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return null;
        }
        if (player instanceof IEEntity colliding) {
            Portal held = colliding.ip_getCollidingPortal();
            if (held != null && LocalPlayerPortalClip.boxStillStraddlesPortal(held, player.getBoundingBox())) {
                return held;
            }
        }
        // Falls back to the portal chosen by LocalPlayerPortalClip.portalForOuterClip, which may
        // be null.
        return LocalPlayerPortalClip.portalForOuterClip(player);
    }
}
