/*
 * Widens Immersive Portals' check of whether an entity may collide with a portal. When IP answers
 * false, LocalPlayerPortalClip can change the answer to true for the given entity, portal and
 * bounding box.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.compat.portalclip.LocalPlayerPortalClip;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.collision.CollisionHelper;
import qouteall.imm_ptl.core.portal.Portal;

@Mixin(value = CollisionHelper.class, remap = false)
public class MixinImmPtlCollisionHelper {

    @Inject(
        method = "mayEntityCollideWithPortal",
        at = @At("RETURN"),
        cancellable = true,
        remap = false
    )
    private static void gallifreyslegacy$keepStraddleForDualRender(
        Entity entity,
        Portal portal,
        Vec3 eyePos,
        AABB boundingBox,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // A true result is never overridden, so this hook can only add collisions, never remove
        // ones IP already allows.
        if (cir.getReturnValueZ()) {
            return;
        }
        if (LocalPlayerPortalClip.shouldKeepCollisionForClip(entity, portal, boundingBox)) {
            cir.setReturnValue(true);
        }
    }
}
