/*
 * Wraps Veil's first-person renderer bind. Pending rebuilds first discard the first-person
 * targets. If the bind throws IllegalStateException, the targets are discarded again and the main
 * render target is rebound for writing, and the exception is not propagated.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.veil;

import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsVeilCompat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(
        targets = "foundry.veil.impl.client.render.pipeline.VeilFirstPersonRenderer",
        remap = false
)
public class MixinVeilFirstPersonRenderer {
    @WrapMethod(
            method = "bind",
            remap = false
    )
    private static void gallifreys$rebuildOrSkip(int packedColor, Operation<Void> original) {
        // takeVeilFirstPersonRebuild is queried before every original bind, so a rebuild request
        // is acted on at the next bind.
        if (ShaderPackCompat.takeVeilFirstPersonRebuild()) {
            ImmersivePortalsVeilCompat.discardFirstPersonTargets();
        }

        try {
            original.call(packedColor);
        } catch (IllegalStateException crashed) {
            ImmersivePortalsVeilCompat.discardFirstPersonTargets();

            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.getMainRenderTarget() != null) {
                // Rebinding the main target leaves a valid framebuffer bound after the failed
                // bind, and the argument true also resets the viewport to that target's size.
                minecraft.getMainRenderTarget().bindWrite(true);
            }
        }
    }
}
