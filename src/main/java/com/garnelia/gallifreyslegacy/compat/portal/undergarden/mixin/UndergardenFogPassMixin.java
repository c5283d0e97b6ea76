package com.garnelia.gallifreyslegacy.compat.portal.undergarden.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.core.render.PassLevel;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import quek.undergarden.event.UndergardenClientEvents;

/**
 * {@code undergardenFog} derives its world from the local player's {@code level()} and its
 * sample position from the player's {@code getOnPos()} - not from the level being fogged.
 * Both are swapped for the current pass's level and camera position.
 */
@Mixin(UndergardenClientEvents.class)
public abstract class UndergardenFogPassMixin {

    @ModifyExpressionValue(
            method = "undergardenFog",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/player/LocalPlayer;level()Lnet/minecraft/world/level/Level;"
            )
    )
    private static Level mic$levelOfThisPass(Level playerLevel) {
        // PassLevel.current() may be null outside a pass. In that case the player's own level is
        // kept.
        ClientLevel pass = PassLevel.current();
        return pass != null ? pass : playerLevel;
    }

    @ModifyExpressionValue(
            method = "undergardenFog",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/player/LocalPlayer;getOnPos()Lnet/minecraft/core/BlockPos;"
            )
    )
    private static BlockPos mic$samplePosOfThisPass(BlockPos playerPos) {
        // This is gated on isSecondaryPass, not on the level check above. On the primary pass the
        // player's on-pos, the block under their feet, is kept instead of the camera's block.
        return PassLevel.isSecondaryPass() ? PassLevel.cameraBlockPos() : playerPos;
    }
}
