package com.garnelia.gallifreyslegacy.compat.portal.undergarden.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import quek.undergarden.block.portal.UndergardenPortalVisuals;

/**
 * {@code handlePortalVisuals} works on whichever player it is passed; this lets it run only for
 * the local player and drops everyone else.
 */
@Mixin(UndergardenPortalVisuals.class)
public abstract class PortalVisualsLocalPlayerMixin {

    @Inject(method = "handlePortalVisuals", at = @At("HEAD"), cancellable = true)
    private static void mic$onlyTheLocalPlayer(Player player, CallbackInfo ci) {
        // This is a reference comparison, so any Player instance other than the client's own is
        // dropped. While the client has no player, every non-null player is dropped.
        if (player != Minecraft.getInstance().player) ci.cancel();
    }
}
