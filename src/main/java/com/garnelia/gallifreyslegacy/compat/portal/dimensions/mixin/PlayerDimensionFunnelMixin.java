/*
 * Wraps ServerTeleportationManager's player dimension change. At HEAD it posts
 * EntityTravelToDimensionEvent for a real crossing, unless the approval step already posted it;
 * any cancellation is only logged, since the change then goes ahead. At RETURN it posts
 * PlayerChangedDimensionEvent and runs the arrival cleanup. Both hooks compare the from and to
 * levels by dimension key, so a same-level call does neither.
 */
package com.garnelia.gallifreyslegacy.compat.portal.dimensions.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.dimensions.CrossingMarks;
import com.garnelia.gallifreyslegacy.compat.portal.dimensions.ImmersivePortalsDimensionBridge;
import com.garnelia.gallifreyslegacy.compat.portal.dimensions.PortalArrivalState;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

/** Posts the travel and changed-dimension events around IP's player dimension change. */
@Mixin(value = ServerTeleportationManager.class, remap = false)
public abstract class PlayerDimensionFunnelMixin {

    @Inject(
            method = "changePlayerDimension(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("HEAD"),
            remap = false
    )
    private void mic$announcePlayerTravel(ServerPlayer player,
                                          ServerLevel from,
                                          ServerLevel to,
                                          Vec3 newEyePos,
                                          CallbackInfo ci) {
        if (!ImmersivePortalsDimensionBridge.enabled()) {
            return;
        }
        // The destination comes from the target level, because this method receives levels rather
        // than a key.
        ResourceKey<Level> destination = to.dimension();
        if (from.dimension() == destination) {
            // Same dimension: not a crossing.
            return;
        }
        // Clears the mark left by PortalCrossingVetoMixin; it is true only for this destination
        // within 4 game ticks, in which case the event was already posted.
        if (CrossingMarks.consume(player, destination)) {
            return;
        }
        if (!ImmersivePortalsDimensionBridge.postTravelToDimension(player, destination)) {
            ImmersivePortalsDimensionBridge.reportLateCancellation(player, destination);
        }
    }

    @Inject(
            method = "changePlayerDimension(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("RETURN"),
            remap = false
    )
    private void mic$announcePlayerArrived(ServerPlayer player,
                                           ServerLevel from,
                                           ServerLevel to,
                                           Vec3 newEyePos,
                                           CallbackInfo ci) {
        // This check comes before either setting is read, because it guards both the event and the
        // cleanup.
        if (from.dimension() == to.dimension()) {
            return;
        }
        if (ImmersivePortalsDimensionBridge.enabled()) {
            // The player is already in the destination here, which postPlayerChangedDimension
            // expects.
            ImmersivePortalsDimensionBridge.postPlayerChangedDimension(
                    player, from.dimension(), to.dimension());
        }
        if (ImmersivePortalsDimensionBridge.hygieneEnabled()) {
            // The method returns void, so the player argument itself is cleaned: its portalProcess
            // is dropped, and the cooldown is set if it stands in a portal block.
            PortalArrivalState.onArrival(player);
        }
    }
}
