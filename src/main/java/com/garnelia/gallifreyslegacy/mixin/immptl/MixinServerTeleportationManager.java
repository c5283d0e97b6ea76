/*
 * Once Immersive Portals' server teleportation manager finishes handling a teleport reported by a
 * player's client, this hands that player to PortalExitUnstick.onPortalTeleport.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.portal.PortalExitUnstick;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Arms {@link PortalExitUnstick} after every portal teleport of a player.
 */
@Mixin(value = ServerTeleportationManager.class, remap = false)
public class MixinServerTeleportationManager {

    /**
     * remap=false because the target belongs to Immersive Portals, whose names are not translated
     * through Minecraft's mappings. RETURN places the call after the manager's own handling.
     */
    @Inject(method = "onPlayerTeleportedInClient", at = @At("RETURN"), remap = false)
    private void gallifreyslegacy$armDestUnstick(ServerPlayer player, ResourceKey<Level> dimension,
                                                 Vec3 pos, UUID portalId, CallbackInfo ci) {
        PortalExitUnstick.onPortalTeleport(player);
    }
}
