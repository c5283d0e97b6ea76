/*
 * Runs at the RETURN of IP's two approval checks, after IP has made its own decision. When IP
 * allows a cross-dimension crossing, it posts EntityTravelToDimensionEvent, and a cancellation
 * overturns the answer. An approved crossing is recorded in CrossingMarks, and the funnel mixins
 * consume that record at the dimension change, so the event is posted only once. Players go
 * through the validation hook alone.
 */
package com.garnelia.gallifreyslegacy.compat.portal.dimensions.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.dimensions.CrossingMarks;
import com.garnelia.gallifreyslegacy.compat.portal.dimensions.ImmersivePortalsDimensionBridge;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Posts the travel event while a portal crossing can still be refused, so a cancellation is
 * honoured. An approved crossing is marked, so the dimension change itself does not post again;
 * a pending mark also stops the event being posted again while it is valid.
 */
@Mixin(value = ServerTeleportationManager.class, remap = false)
public abstract class PortalCrossingVetoMixin {

    @Inject(
            method = "shouldEntityTeleport(Lqouteall/imm_ptl/core/portal/Portal;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void mic$vetoEntityCrossing(Portal portal, Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // IP already refused, so listeners are not asked.
        if (!cir.getReturnValueZ()) {
            return;
        }
        if (entity instanceof ServerPlayer) {
            // Players are handled in validatePlayerTeleportationAndGetReason.
            return;
        }
        if (!ImmersivePortalsDimensionBridge.enabled()) {
            return;
        }
        ResourceKey<Level> destination = portal.getDestDim();
        if (!ImmersivePortalsDimensionBridge.isDimensionChange(entity, destination)) {
            return;
        }
        // isPending leaves the mark in place. If the check repeats before the change happens, a
        // mark at tick 10 skips the checks at ticks 11 through 14; at tick 15 the event is posted
        // again and the mark is renewed.
        if (CrossingMarks.isPending(entity, destination)) {
            return;
        }
        if (!ImmersivePortalsDimensionBridge.postTravelToDimension(entity, destination)) {
            // Refusing here stops the crossing. No mark is stored, so the next check asks the
            // listeners again.
            cir.setReturnValue(false);
            return;
        }
        // Stores the current game time, which starts the 4-tick window that consume and isPending
        // test.
        CrossingMarks.mark(entity, destination);
    }

    @Inject(
            method = "validatePlayerTeleportationAndGetReason(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/phys/Vec3;Lqouteall/imm_ptl/core/portal/Portal;)Ljava/lang/String;",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private void mic$vetoPlayerCrossing(ServerPlayer player,
                                        ResourceKey<Level> dimensionBefore,
                                        Vec3 posBefore,
                                        Portal portal,
                                        CallbackInfoReturnable<String> cir) {
        // A non-null reason means IP already refused the player, so the event is not posted.
        if (cir.getReturnValue() != null) {
            return;
        }
        if (!ImmersivePortalsDimensionBridge.enabled()) {
            return;
        }
        ResourceKey<Level> destination = portal.getDestDim();
        if (!ImmersivePortalsDimensionBridge.isDimensionChange(player, destination)) {
            return;
        }
        if (CrossingMarks.isPending(player, destination)) {
            return;
        }
        if (!ImmersivePortalsDimensionBridge.postTravelToDimension(player, destination)) {
            // Returning any non-null string turns the allowed result into a refusal; the text is
            // the stated reason.
            cir.setReturnValue("a mod cancelled EntityTravelToDimensionEvent");
            return;
        }
        // Without this mark, PlayerDimensionFunnelMixin would post a second event at HEAD.
        CrossingMarks.mark(player, destination);
    }
}
