/*
 * Hooks the return of Portal.onEntityTeleportedOnServer. When TardisPortalManager recognises the
 * portal, it passes the teleported entity to PortalExitUnstick.onPortalTeleport; teleports through
 * other portals are left alone.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.portal.PortalExitUnstick;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Notifies the exit unstick handling when an entity has been teleported on the server through a TARDIS
 * portal.
 */
@Mixin(value = Portal.class, remap = false)
public class MixinPortalTeleportUnstick {
    /**
     * A RETURN injection runs only after the portal's own server-side handling has finished, so
     * the unstick handling sees the entity at its destination.
     */
    @Inject(method = "onEntityTeleportedOnServer", at = @At("RETURN"), remap = false)
    private void gallifreyslegacy$armDestUnstick(Entity entity, CallbackInfo ci) {
        Portal self = (Portal) (Object) this;
        if (TardisPortalManager.isTardisPortalEntity(self)) {
            PortalExitUnstick.onPortalTeleport(entity);
        }
    }
}
