/*
 * Lets TardisImmPtlBreakGuard veto block attacks that Immersive Portals' server handler would
 * process. The check runs at HEAD, before IP does any work. It works out which level and block
 * position the action really targets, and cancelling the call drops the whole action.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.portal.TardisImmPtlBreakGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.block_manipulation.BlockManipulationServer;

@Mixin(value = BlockManipulationServer.class, remap = false)
public class MixinBlockManipulationServerTardisBreak {

    @Inject(method = "doProcessPlayerAction", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gallifreys$blockTardisShellBreak(
        ServerLevel level,
        ServerPlayer player,
        ServerboundPlayerActionPacket packet,
        CallbackInfo ci
    ) {
        // Actions that are not attacking actions are left entirely to the original handler.
        if (!BlockManipulationServer.isAttackingAction(packet.getAction())) {
            return;
        }

        BlockPos pos = packet.getPos();
        ServerLevel target = level;
        // When IP has redirected the action through a portal, this context supplies the level on
        // the far side and, if present, the block hit there. Without the context, the packet's own
        // level and position are used.
        BlockManipulationServer.Context ctx = BlockManipulationServer.REDIRECT_CONTEXT.get();
        if (ctx != null) {
            target = ctx.world();
            if (ctx.blockHitResult() != null) {
                pos = ctx.blockHitResult().getBlockPos();
            }
        }

        if (TardisImmPtlBreakGuard.shouldBlockCrossPortalBreak(target, player, pos)) {
            ci.cancel();
        }
    }
}
