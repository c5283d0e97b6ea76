/*
 * Wraps the shouldFog() call inside another mod's FogRenderer mixin handler and answers false for
 * it outside the main pass. MixinSquared's TargetHandler selects that handler, and MixinExtras'
 * WrapOperation replaces the call inside it.
 */
package com.garnelia.gallifreyslegacy.compat.portal.createsubmarine.mixin;

import com.bawnorton.mixinsquared.TargetHandler;
import com.garnelia.gallifreyslegacy.compat.portal.core.render.PassLevel;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Keeps Create: Submarine's submerged pocket fog to the main pass: while a portal is being
// rendered its fog check reports false.
@Mixin(value = FogRenderer.class, priority = 2000)
public abstract class SubmarinePocketFogPortalMixin {

    @TargetHandler(
        mixin = "com.maxenonyme.createsubmarine.submarine.mixin.FogRendererMixin",
        name = "createsubmarine$submergedPocketFog")
    @WrapOperation(
        method = "@MixinSquared:Handler",
        at = @At(value = "INVOKE",
            target = "Lcom/maxenonyme/createsubmarine/submarine/client/SubmarineFogHandler;shouldFog()Z"))
    private static boolean mic$pocketFogOnlyOnTheMainPass(
        Operation<Boolean> original) {
        // isMainPass is false whenever a portal is being rendered, and returning here means
        // shouldFog() is not called at all for those views.
        if (!PassLevel.isMainPass()) {
            return false;
        }

        return original.call();
    }
}
