/*
 * Forwards the end of the client teleportation manager's dimension change and its player teleport
 * to separate callbacks on TardisPortalHopClientFix. Neither hook reads the arguments it receives.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.client.TardisPortalHopClientFix;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies {@link TardisPortalHopClientFix} after IP moves the local player to another
 * dimension, and after a player teleport.
 */
@Mixin(targets = "qouteall.imm_ptl.core.teleportation.ClientTeleportationManager", remap = false)
public abstract class MixinClientTeleportationManager {

    @Inject(method = "changePlayerDimension", at = @At("RETURN"), remap = false)
    private static void gallifreys$remeshAfterPortalDimensionHop(
        LocalPlayer player,
        ClientLevel fromWorld,
        ClientLevel toWorld,
        Vec3 newCameraPos,
        CallbackInfo ci
    ) {
        // Because the hook is placed at RETURN, the callback runs only after the original method
        // has completed normally.
        TardisPortalHopClientFix.onImmPtlDimensionChange();
    }

    /** Same-dimension doorway hop. */
    @Inject(method = "teleportPlayer", at = @At("RETURN"), remap = false, require = 0)
    private static void gallifreys$markSameDimHop(CallbackInfo ci) {
        // With require = 0, the mixin still loads if no matching teleportPlayer method exists. In
        // that case this callback is simply never applied.
        TardisPortalHopClientFix.onSameDimHop();
    }
}
