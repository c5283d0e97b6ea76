/*
 * Overrides the Immersive Portals cross-portal render decision for the falling TARDIS exterior
 * entity only. Any other entity keeps IP's original decision, because the callback returns without
 * setting a value. The same applies to a shell that is not seen through its own doorway or
 * scanner.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.render.CrossPortalEntityRenderer;

/**
 * Forces the cross-portal renderer to draw a {@link TardisFallingExteriorEntity} while it is
 * seen through its own doorway or scanner, as reported by {@link TardisDoorwayGeoCull}.
 */
@Mixin(value = CrossPortalEntityRenderer.class, remap = false)
public class MixinCrossPortalFlightShell {

    @Inject(method = "shouldRenderEntityNow", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gallifreyslegacy$keepFlightShell(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (!(entity instanceof TardisFallingExteriorEntity shell)) {
            return;
        }
        // Both checks use the shell's own TARDIS id and level, and either one being true is enough
        // to force rendering.
        if (TardisDoorwayGeoCull.throughOwnDoorway(shell.tardisId(), shell.level())
            || TardisDoorwayGeoCull.throughOwnScanner(shell.tardisId(), shell.level())) {
            cir.setReturnValue(Boolean.TRUE);
        }
    }
}
