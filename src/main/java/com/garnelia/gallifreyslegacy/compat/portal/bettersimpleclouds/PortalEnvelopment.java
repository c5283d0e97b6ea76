package com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds;

import com.garnelia.gallifreyslegacy.compat.portal.core.render.PassLevel;
import com.garnelia.gallifreyslegacy.compat.portal.core.render.PerPortalValue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.render.context_management.RenderStates;

/**
 * Per-portal share of the player's in-cloud envelopment. Better Simple Clouds computes the
 * envelopment for the player's own camera; a portal view only shares it when its camera sits in
 * the player's dimension close to the player, and the share eases separately for every view.
 */
public final class PortalEnvelopment {

    private static final float EASING = 0.25F;

    /** Within this distance from the player's eyes a portal camera is inside the same cloud. */
    private static final double SHARED_RADIUS = 8.0D;

    /** From this distance on a portal camera shares none of the player's envelopment. */
    private static final double CLEAR_RADIUS = 32.0D;

    private static final PerPortalValue SHARE = new PerPortalValue(EASING);

    /** The player's own envelopment, as Better Simple Clouds last reported it. */
    private static volatile float playerEnvelopment;

    private PortalEnvelopment() {}

    /**
     * Samples the share for the view being drawn, from its camera position.
     */
    public static void sample(double x, double y, double z) {
        LocalPlayer player = Minecraft.getInstance().player;
        ClientLevel level = PassLevel.current();
        // With no player or level there is nothing to compare against, so this view is not fed.
        if (player == null || level == null) return;
        // A view into another dimension never shares the player's cloud.
        if (RenderStates.originalPlayerDimension != null && level.dimension() != RenderStates.originalPlayerDimension) {
            SHARE.sample(0F);
            return;
        }
        Vec3 eyes = player.getEyePosition();
        double distance = Math.sqrt(eyes.distanceToSqr(x, y, z));
        // 1 up to the shared radius, falling linearly to 0 at the clear radius.
        double fade = (distance - SHARED_RADIUS) / (CLEAR_RADIUS - SHARED_RADIUS);
        SHARE.sample((float) (1.0D - Mth.clamp(fade, 0.0D, 1.0D)));
    }

    /**
     * The envelopment the current portal view draws with. A view that was never sampled keeps the
     * player's value.
     */
    public static float envelopment(float partialTick, float playerValue) {
        playerEnvelopment = playerValue;
        return playerValue * SHARE.get(partialTick, 1F);
    }

    /**
     * The envelopment of the current portal view from the player's last reported value; 0 until
     * Better Simple Clouds has reported one.
     */
    public static float current(float partialTick) {
        return playerEnvelopment * SHARE.get(partialTick, 1F);
    }

    public static void tick() {
        SHARE.tick();
    }
}
