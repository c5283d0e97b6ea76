/*
 * Hooks ImmPtl's cross-portal interaction event and grants the action when the TARDIS rules allow
 * it. It only ever sets canDo to true, never to false, so it can widen but not revoke another
 * handler's decision.
 */
package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import qouteall.imm_ptl.core.block_manipulation.BlockManipulationServer;

/**
 * Cross-portal block interaction gate ({@link BlockManipulationServer.CrossPortalInteractionEvent}).
 * Allows ImmPtl to forward remote interactions when the TARDIS doorway rules permit.
 */
@EventBusSubscriber(modid = "gallifreys_legacy")
public final class TardisImmPtlCrossPortalEvents {

    private TardisImmPtlCrossPortalEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCrossPortalInteraction(BlockManipulationServer.CrossPortalInteractionEvent event) {
        if (!ImmersivePortalsIntegration.isLoaded()) {
            return;
        }
        Player player = event.player;
        if (player.level().isClientSide()) {
            if (TardisImmPtlCrossPortalHelper.mayCrossPortalBlockActionOnClient(player)) {
                event.setCanDo(true);
            }
            return;
        }
        if (player instanceof ServerPlayer sp
                && TardisImmPtlCrossPortalHelper.shouldAllowCrossPortalBlockAction(sp, null, null)) {
            event.setCanDo(true);
        }
    }
}
