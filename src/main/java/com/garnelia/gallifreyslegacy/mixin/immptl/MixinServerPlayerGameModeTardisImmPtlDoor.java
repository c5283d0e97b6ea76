/*
 * Hooks the server's useItemOn at entry and exit. On entry in a server level,
 * TardisImmPtlDoorGuard may veto the use, which ends the call with PASS. Otherwise, when the
 * player's aim through a portal lands in this same dimension, their yaw and pitch are pushed onto
 * a per-thread stack and replaced by the destination-side look, so the use is evaluated with that
 * facing. The exit hook pops one saved entry and puts the facing back, so each push relies on
 * exactly one later return of the original method.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.portal.TardisImmPtlDoorGuard;
import com.garnelia.gallifreyslegacy.portal.TardisPortalEntityReach;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Guards server-side {@code useItemOn} against forwarded TARDIS door uses and, when the player
 * aims through a doorway into this level, temporarily faces them along the destination-side look.
 */
@Mixin(value = ServerPlayerGameMode.class, priority = 500)
public class MixinServerPlayerGameModeTardisImmPtlDoor {

    /** Player facing stashed around a doorway {@code useItemOn}, restored at RETURN. */
    private static final ThreadLocal<Deque<float[]>> FACING =
            ThreadLocal.withInitial(ArrayDeque::new);

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void gallifreys$blockImmPtlForwardedDoorUse(ServerPlayer player,
                                                       Level level,
                                                       ItemStack stack,
                                                       InteractionHand hand,
                                                       BlockHitResult hit,
                                                       CallbackInfoReturnable<InteractionResult> cir) {
        // A HEAD injector that ran earlier may already have cancelled the call. The method then
        // returns without reaching the RETURN hook, so a facing pushed here would be left on the
        // stack for some later call to pop.
        if (cir.isCancelled()) return;

        if (level instanceof ServerLevel server) {
            if (TardisImmPtlDoorGuard.shouldBlockDoorUse(server, player, hit)) {
                // Cancels with PASS before the vanilla body runs. No facing has been pushed yet on
                // this path, so the RETURN hook has nothing of this call's to restore.
                cir.setReturnValue(InteractionResult.PASS);
                return;
            }
            applyDoorwayFacing(player, server);
        }
    }

    // Restore the facing pushed by applyDoorwayFacing, if any.
    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void gallifreys$restoreFacingAfterDoorwayPlace(ServerPlayer player,
                                                          Level level,
                                                          ItemStack stack,
                                                          InteractionHand hand,
                                                          BlockHitResult hit,
                                                          CallbackInfoReturnable<InteractionResult> cir) {
        Deque<float[]> saved = FACING.get();
        if (saved.isEmpty()) return;
        // Head yaw is restored from the saved body yaw, since only yaw and pitch are stored.
        float[] rot = saved.pop();
        player.setYRot(rot[0]);
        player.setXRot(rot[1]);
        player.setYHeadRot(rot[0]);
    }

    /** Face the player along their destination-side look when aimed through a doorway whose
     *  destination is {@code dest}, stashing the previous facing. */
    private static void applyDoorwayFacing(ServerPlayer player, ServerLevel dest) {
        // Reach is the larger of the two interaction ranges plus one block; for example, ranges of
        // 3 and 4.5 give 5.5.
        double reach = Math.max(player.entityInteractionRange(), player.blockInteractionRange()) + 1.0;
        TardisPortalEntityReach.Aim aim = TardisPortalEntityReach.aim(player, reach);
        // Returns before pushing unless the aim exits into this level, so the stack gets no entry
        // and the RETURN hook finds nothing from this call.
        if (aim == null || aim.destDim() == null || !aim.destDim().equals(dest.dimension())) return;
        Vec3 look = aim.destLook();
        // Saved before any rotation changes so the restore gets the original facing.
        FACING.get().push(new float[]{player.getYRot(), player.getXRot()});
        float yaw = TardisPortalEntityReach.yawOf(look);
        player.setYRot(yaw);
        player.setXRot(TardisPortalEntityReach.pitchOf(look));
        player.setYHeadRot(yaw);
    }
}
