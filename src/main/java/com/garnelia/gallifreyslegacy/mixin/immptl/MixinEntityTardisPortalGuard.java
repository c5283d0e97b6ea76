/*
 * Protects TARDIS portal entities from damage and removal. Damage is always refused. Discard and
 * remove are cancelled at HEAD unless TardisPortalManager currently reports that portal removal is
 * allowed, so any code that deletes such a portal must run while that flag is set.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntityTardisPortalGuard {

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void gallifreys$rejectTardisPortalDamage(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (TardisPortalManager.isTardisPortalEntity(self)) {
            // Returning false reports that no damage was taken and skips the whole original hurt
            // logic.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "discard", at = @At("HEAD"), cancellable = true)
    private void gallifreys$rejectTardisPortalDiscard(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Uses the same two checks as the remove hook below, so the portal survives whichever of
        // the two methods is called.
        if (TardisPortalManager.isTardisPortalEntity(self) && !TardisPortalManager.isAllowingPortalRemoval()) {
            ci.cancel();
        }
    }

    @Inject(method = "remove", at = @At("HEAD"), cancellable = true)
    private void gallifreys$rejectTardisPortalRemoval(Entity.RemovalReason reason, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (!TardisPortalManager.isTardisPortalEntity(self)) {
            return;
        }
        if (TardisPortalManager.isAllowingPortalRemoval()) {
            return;
        }
        ci.cancel();
    }
}
