/*
 * Cancels Sodium's conversion of a vertex consumer into its vertex buffer writer by returning null
 * from two convertOrLog overloads, and the portal particle helper's flags decide when. Both hooks
 * run at HEAD, so when a flag matches, Sodium's own conversion code does not run for that call.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.sodium;

import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.vertex.VertexConsumerUtils", remap = false)
public class MixinSodiumParticleQuads {
    @Inject(method = "convertOrLog(Lcom/mojang/blaze3d/vertex/VertexConsumer;)Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void gallifreys$vanillaDoorParticles(CallbackInfoReturnable<VertexBufferWriter> ci) {
        // Short-circuit order matters here. consumeDropDoorQuad is evaluated only when
        // vanillaParticleQuads returns false, so any state it changes is left alone in the other
        // case.
        if (TardisPortalParticleFx.vanillaParticleQuads() || TardisPortalParticleFx.consumeDropDoorQuad()) {
            ci.setReturnValue(null);
        }
    }

    @Inject(method = "convertOrLog(Lcom/mojang/blaze3d/vertex/VertexConsumer;Lcom/mojang/blaze3d/vertex/VertexFormat;)Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void gallifreys$vanillaPortalParticles(CallbackInfoReturnable<VertexBufferWriter> ci) {
        // The overload that also takes a format checks vanillaQuad as well. Because the checks
        // short-circuit, consumeDropDoorQuad runs only when the first two checks both return
        // false.
        if (TardisPortalParticleFx.vanillaParticleQuads()
                || TardisPortalParticleFx.vanillaQuad()
                || TardisPortalParticleFx.consumeDropDoorQuad()) {
            ci.setReturnValue(null);
        }
    }
}
