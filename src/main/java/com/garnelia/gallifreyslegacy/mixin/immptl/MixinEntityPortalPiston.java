/*
 * Makes pistons ignore any entity that ImmersivePortalsCreateCompat identifies as an Immersive
 * Portals portal, by replacing the result of getPistonPushReaction at its head.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.compat.create.ImmersivePortalsCreateCompat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.PushReaction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntityPortalPiston {

    @Inject(method = "getPistonPushReaction", at = @At("HEAD"), cancellable = true)
    private void gallifreys$immersivePortalIgnoresPistons(CallbackInfoReturnable<PushReaction> cir) {
        Entity self = (Entity) (Object) this;
        if (ImmersivePortalsCreateCompat.isImmersivePortalEntity(self)) {
            // IGNORE is returned before the original body runs. Every other entity gets its usual
            // reaction.
            cir.setReturnValue(PushReaction.IGNORE);
        }
    }
}
