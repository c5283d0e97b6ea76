/*
 * Runs VanillaCrossingCleanup before a ServerPlayer leaves its level through vanilla code, either
 * through changeDimension or through the teleportTo overload that takes a ServerLevel. Both hooks
 * sit at HEAD, so the trackers are removed before the method body changes the player's level. The
 * cleanup itself does nothing while IP's custom portal generation manager is present.
 */
package com.garnelia.gallifreyslegacy.compat.portal.dimensions.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.dimensions.VanillaCrossingCleanup;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.DimensionTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class VanillaDimensionChangeTrackerCleanupMixin {

    /**
     * Unlike the teleportTo hook, this one has no same-level check, so it runs on every
     * changeDimension call.
     */
    @Inject(
            method = "changeDimension",
            at = @At("HEAD")
    )
    private void mic$cleanTrackersOnVanillaChangeDimension(DimensionTransition transition,
                                                           CallbackInfoReturnable<Entity> cir) {
        // The cast through Object is needed because the mixin class is not a ServerPlayer at
        // compile time.
        VanillaCrossingCleanup.onBeforeVanillaDimensionChange((ServerPlayer) (Object) this);
    }

    /** Only a teleport to another level counts as a dimension change. */
    @Inject(
            method = "Lnet/minecraft/server/level/ServerPlayer;teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V",
            at = @At("HEAD")
    )
    private void mic$cleanTrackersOnVanillaTeleportTo(ServerLevel targetWorld,
                                                      double x,
                                                      double y,
                                                      double z,
                                                      float yRot,
                                                      float xRot,
                                                      CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // A reference comparison: a move within the same level keeps the player's trackers.
        if (player.level() == targetWorld) {
            return;
        }
        VanillaCrossingCleanup.onBeforeVanillaDimensionChange(player);
    }
}
