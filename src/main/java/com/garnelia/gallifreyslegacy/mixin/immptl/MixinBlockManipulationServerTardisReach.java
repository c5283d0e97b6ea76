/*
 * Lets the server accept block actions that reach through a TARDIS doorway portal. Both of
 * Immersive Portals' reach checks are intercepted at HEAD and forced to true when
 * TardisImmPtlCrossPortalHelper approves the player, dimension and position. Otherwise the
 * original check runs as usual.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.portal.TardisImmPtlCrossPortalHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.block_manipulation.BlockManipulationServer;

@Mixin(value = BlockManipulationServer.class, remap = false)
public class MixinBlockManipulationServerTardisReach {

    /**
     * The full descriptor selects the overload that takes a dimension key, a server player and a
     * position. A true answer from the helper skips IP's own reach test entirely.
     */
    @Inject(method = "canPlayerReach(Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gallifreys$allowTardisDoorwayReach(
        ResourceKey<Level> dimension,
        ServerPlayer player,
        BlockPos pos,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (TardisImmPtlCrossPortalHelper.shouldAllowCrossPortalBlockAction(player, dimension, pos)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "validateReach", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gallifreys$allowTardisDoorwayValidateReach(
        Player player,
        Level level,
        BlockPos pos,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // The helper needs a server player and a dimension key. Calls with any other kind of
        // player or level fall through to the original validation.
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) {
            return;
        }
        if (TardisImmPtlCrossPortalHelper.shouldAllowCrossPortalBlockAction(sp, sl.dimension(), pos)) {
            cir.setReturnValue(true);
        }
    }
}
