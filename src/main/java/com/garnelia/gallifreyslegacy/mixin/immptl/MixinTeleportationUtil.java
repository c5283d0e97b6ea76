/*
 * Lets DoorwayFlightGuard veto Immersive Portals' check for teleporting through a moving portal.
 * For a door portal it flags, the check returns null at once; for any other portal the original
 * runs unchanged.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.client.DoorwayFlightGuard;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalState;
import qouteall.imm_ptl.core.teleportation.TeleportationUtil;

/**
 * Skips the dynamic (moving-portal) teleportation sweep for door portals that
 * {@link DoorwayFlightGuard} says should be ignored.
 */
@Mixin(value = TeleportationUtil.class, remap = false)
public class MixinTeleportationUtil {

    /**
     * The injector is static to match the static target, and remap=false since the target lives in
     * Immersive Portals rather than in Minecraft code.
     */
    @Inject(method = "checkDynamicTeleportation", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gallifreys$skipPilotedDoorSweep(Portal portal,
                                                        PortalState fromLast, PortalState fromCurrent,
                                                        Vec3 lastEye, Vec3 currentEye,
                                                        PortalState toLast, PortalState toCurrent,
                                                        Vec3 lastDest, Vec3 currentDest,
                                                        float partialTick,
                                                        CallbackInfoReturnable<TeleportationUtil.Teleportation> cir) {
        if (DoorwayFlightGuard.ignoreMovingDoor(portal)) {
            // Setting a return value cancels the method, so none of the state, eye or destination
            // arguments are examined and the caller gets null.
            cir.setReturnValue(null);
        }
    }
}
