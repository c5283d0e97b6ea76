/*
 * Hooks both ends of ServerTeleportationManager's entity and vehicle dimension changes. At HEAD,
 * mic$announce posts EntityTravelToDimensionEvent unless the bridge is off, the level does not
 * change, or a fresh CrossingMarks mark shows PortalCrossingVetoMixin already posted it. A
 * cancellation at this point can only be logged. At RETURN, mic$arrived passes the entity the
 * method returned to PortalArrivalState, but only when hygiene is on and that entity is in the
 * destination. The two settings are checked separately, so either half can run without the other.
 */
package com.garnelia.gallifreyslegacy.compat.portal.dimensions.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.dimensions.CrossingMarks;
import com.garnelia.gallifreyslegacy.compat.portal.dimensions.ImmersivePortalsDimensionBridge;
import com.garnelia.gallifreyslegacy.compat.portal.dimensions.PortalArrivalState;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

/** Announces and finishes entity and vehicle dimension changes performed by IP. */
@Mixin(value = ServerTeleportationManager.class, remap = false)
public abstract class EntityDimensionFunnelMixin {

    /**
     * Runs before IP moves anything, so listeners still see the entity in its source level.
     */
    @Inject(
            method = "changeEntityDimension(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/phys/Vec3;Z)Lnet/minecraft/world/entity/Entity;",
            at = @At("HEAD"),
            remap = false
    )
    private void mic$announceEntityTravel(Entity entity,
                                          ResourceKey<Level> destination,
                                          Vec3 newEyePos,
                                          boolean recreateEntity,
                                          CallbackInfoReturnable<Entity> cir) {
        mic$announce(entity, destination);
    }

    @Inject(
            method = "changeEntityDimension(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/phys/Vec3;Z)Lnet/minecraft/world/entity/Entity;",
            at = @At("RETURN"),
            remap = false
    )
    private void mic$entityArrived(Entity entity,
                                   ResourceKey<Level> destination,
                                   Vec3 newEyePos,
                                   boolean recreateEntity,
                                   CallbackInfoReturnable<Entity> cir) {
        // Uses the method's returned entity rather than the argument, so cleanup acts on whatever
        // object IP hands back; a null return is skipped in mic$arrived.
        mic$arrived(cir.getReturnValue(), destination);
    }

    /**
     * Vehicle crossings take their own IP method, so they need their own announce and arrival
     * hooks.
     */
    @Inject(
            method = "teleportVehicleAcrossDimensions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/entity/Entity;",
            at = @At("HEAD"),
            remap = false
    )
    private void mic$announceVehicleTravel(Entity vehicle,
                                           ResourceKey<Level> destination,
                                           Vec3 newEyePos,
                                           CallbackInfoReturnable<Entity> cir) {
        mic$announce(vehicle, destination);
    }

    @Inject(
            method = "teleportVehicleAcrossDimensions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/entity/Entity;",
            at = @At("RETURN"),
            remap = false
    )
    private void mic$vehicleArrived(Entity vehicle,
                                    ResourceKey<Level> destination,
                                    Vec3 newEyePos,
                                    CallbackInfoReturnable<Entity> cir) {
        mic$arrived(cir.getReturnValue(), destination);
    }

    /**
     * Shared by the entity and vehicle HEAD hooks; it never cancels the call, because the
     * dimension change is already under way.
     */
    @Unique
    private static void mic$announce(Entity entity, ResourceKey<Level> destination) {
        if (!ImmersivePortalsDimensionBridge.enabled()) {
            return;
        }
        if (!ImmersivePortalsDimensionBridge.isDimensionChange(entity, destination)) {
            return;
        }
        // consume always removes the mark, even a stale one or one for another destination, and it
        // returns true only for a match no older than 4 ticks. For example, with a mark at tick
        // 100, HEAD at tick 103 gives 3 ≤ 4 and skips; HEAD at tick 105 gives 5 > 4 and posts
        // again.
        if (CrossingMarks.consume(entity, destination)) {
            // Already posted when the portal crossing was approved.
            return;
        }
        // postTravelToDimension returns false only for a real cancellation; a listener that throws
        // or a re-entrant post counts as allowed.
        if (!ImmersivePortalsDimensionBridge.postTravelToDimension(entity, destination)) {
            ImmersivePortalsDimensionBridge.reportLateCancellation(entity, destination);
        }
    }

    /**
     * Gated by hygieneEnabled alone, so arrival cleanup still runs when event bridging is switched
     * off.
     */
    @Unique
    private static void mic$arrived(Entity arrived, ResourceKey<Level> destination) {
        if (!ImmersivePortalsDimensionBridge.hygieneEnabled()) {
            return;
        }
        // Keys are compared by reference; if the returned entity did not end up in the
        // destination, its portal state is left untouched.
        if (arrived == null || arrived.level().dimension() != destination) {
            return;
        }
        PortalArrivalState.onArrival(arrived);
    }
}
