package com.garnelia.gallifreyslegacy.compat.portal.twilightforest;

import com.mojang.logging.LogUtils;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Make it Compatible: Immersive Portals x Twilight Forest. The aurora, fog and protection-haze
 * mixins read their per-pass state from {@link PortalAurora}, {@link PortalFog} and
 * {@link PortalProtectionHaze}; this drops that state when the player leaves the world.
 */
public final class TwilightForestPortalPatch {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LOG_PREFIX = "[Make it Compatible: Immersive Portals / Immersive Portals x Twilight Forest] ";

    private TwilightForestPortalPatch() {}

    /** Client side only: registers the logout reset. */
    public static void registerClient() {
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            PortalAurora.reset();
            PortalFog.reset();
            PortalProtectionHaze.reset();
        });
        LOGGER.info(LOG_PREFIX + "aurora, fog and protection haze now follow the world each portal view shows.");
    }
}
