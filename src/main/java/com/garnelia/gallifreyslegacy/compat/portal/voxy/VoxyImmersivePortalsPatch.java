package com.garnelia.gallifreyslegacy.compat.portal.voxy;

import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Make it Compatible: Voxy x Immersive Portals. Voxy's LOD terrain draws inside portal views;
 * under a shader pack only when {@code voxyLodsInShaderPortalViews} is on.
 */
public final class VoxyImmersivePortalsPatch {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LOG_PREFIX = "[Make it Compatible: Immersive Portals / Voxy x Immersive Portals] ";

    /** The posture is logged once per run. */
    private static boolean applied;

    private VoxyImmersivePortalsPatch() {}

    /** Runs once loading completes; reports the LOD posture for portal views. */
    public static void apply() {
        if (applied) return;
        applied = true;
        LOGGER.info(LOG_PREFIX + "portal views draw Voxy LODs; under a shader pack: {} (voxyLodsInShaderPortalViews).",
                MicImmPtlConfig.voxyLodsInShaderPortalViews() ? "yes" : "no");
    }
}
