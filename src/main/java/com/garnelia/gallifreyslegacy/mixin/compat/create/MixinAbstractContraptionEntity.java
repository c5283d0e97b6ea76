/*
 * Stops Create contraption entities from colliding with any entity that the Immersive Portals
 * compat identifies as a portal entity, by answering the collision check before it runs.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.create;

import com.garnelia.gallifreyslegacy.compat.create.ImmersivePortalsCreateCompat;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractContraptionEntity.class, remap = false)
public abstract class MixinAbstractContraptionEntity {

    @Inject(method = "canCollideWith", at = @At("HEAD"), cancellable = true)
    private void gallifreys$ignoreImmersivePortals(Entity other, CallbackInfoReturnable<Boolean> cir) {
        if (ImmersivePortalsCreateCompat.isImmersivePortalEntity(other)) {
            // Setting a return value cancels the original method and reports no collision; for any
            // other entity the callback is left alone and the original check decides.
            cir.setReturnValue(false);
        }
    }
}
