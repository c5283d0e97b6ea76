package com.garnelia.gallifreyslegacy.compat.portal.twilightforest;

import com.garnelia.gallifreyslegacy.compat.portal.core.render.PassLevel;

import net.minecraft.client.multiplayer.ClientLevel;

import qouteall.imm_ptl.core.render.context_management.RenderStates;

/**
 * Per-pass aurora values for Twilight Forest. TF keeps a single player-centric aurora; it belongs
 * to the player's own dimension, so a portal view into another dimension draws none of it.
 *
 * <p>{@link #sample()} decides for the pass being drawn; the field reads that follow use it.
 */
public final class PortalAurora {

    /** Whether the last sampled pass shows a dimension other than the player's. */
    private static boolean foreignPass;

    private PortalAurora() {}

    public static void sample() {
        ClientLevel level = PassLevel.current();
        // The main pass, or a pass with no recorded player dimension, keeps the player's values.
        foreignPass = PassLevel.isSecondaryPass()
                && level != null
                && RenderStates.originalPlayerDimension != null
                && level.dimension() != RenderStates.originalPlayerDimension;
    }

    public static int aurora(int playersValue) {
        return foreignPass ? 0 : playersValue;
    }

    public static int lastAurora(int playersValue) {
        // Same rule as aurora, so both reads of one draw come from the same side.
        return foreignPass ? 0 : playersValue;
    }

    public static void reset() {
        foreignPass = false;
    }
}
