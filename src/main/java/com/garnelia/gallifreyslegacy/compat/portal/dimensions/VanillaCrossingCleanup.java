package com.garnelia.gallifreyslegacy.compat.portal.dimensions;

import net.minecraft.server.level.ServerPlayer;

import qouteall.imm_ptl.core.IPPerServerInfo;
import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import qouteall.imm_ptl.core.portal.custom_portal_gen.CustomPortalGenManager;

/** Tracker cleanup run before a vanilla dimension change. */
public final class VanillaCrossingCleanup {

    private VanillaCrossingCleanup() {}

    /** Skipped while a custom portal generation manager is present. */
    public static void onBeforeVanillaDimensionChange(ServerPlayer player) {
        // Looked up per server, from the player's server.
        CustomPortalGenManager customPortalGen = IPPerServerInfo.of(player.server).customPortalGenManager;
        if (customPortalGen != null) {
            return;
        }
        // Runs at the head of the vanilla change, so the player leaves IP's chunk and entity
        // trackers before vanilla moves them.
        ImmPtlChunkTracking.removePlayerFromChunkTrackersAndEntityTrackers(player);
    }
}
