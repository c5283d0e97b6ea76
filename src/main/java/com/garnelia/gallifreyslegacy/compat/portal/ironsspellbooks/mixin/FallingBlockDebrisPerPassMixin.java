/*
 * Routes Iron's Spells 'n Spellbooks falling-block debris through per-view lists during secondary
 * render passes, while the main pass keeps using the mod's own static toRender list. Both reads of
 * toRender, in render and in globalrender, are swapped for the same substitute,
 * PortalDebrisQueue.current(). Debris therefore goes into and comes out of the list for the key of
 * the pass being rendered. The head injection moves the sweep counter forward.
 */
package com.garnelia.gallifreyslegacy.compat.portal.ironsspellbooks.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.core.render.PassLevel;
import com.garnelia.gallifreyslegacy.compat.portal.ironsspellbooks.PortalDebrisQueue;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.List;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "io.redspace.ironsspellbooks.particle.FallingBlockParticle", remap = false)
public abstract class FallingBlockDebrisPerPassMixin {

    @Inject(method = "globalrender(Lnet/neoforged/neoforge/client/event/RenderLevelStageEvent;)V", at = @At("HEAD"))
    private static void mic$countTheFrame(RenderLevelStageEvent event, CallbackInfo ci) {
        // Counting only at the AFTER_ENTITIES stage and only in the main pass gives one step per
        // frame in which that stage runs, however many portal passes also call globalrender.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES
                && PassLevel.isMainPass()) {
            PortalDebrisQueue.beginMainPassFrame();
        }
    }

    @ModifyExpressionValue(method = "globalrender(Lnet/neoforged/neoforge/client/event/RenderLevelStageEvent;)V",
            at = @At(value = "FIELD", opcode = Opcodes.GETSTATIC,
                    target = "Lio/redspace/ironsspellbooks/particle/FallingBlockParticle;toRender:Ljava/util/List;"))
    private static List<Object> mic$drainThisPassesDebris(List<Object> stockQueue) {
        // Outside secondary passes the stock list is returned untouched, so the mod behaves as it
        // would on its own.
        return PassLevel.isSecondaryPass() ? PortalDebrisQueue.current() : stockQueue;
    }

    @ModifyExpressionValue(method = "render(Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/client/Camera;F)V",
            at = @At(value = "FIELD", opcode = Opcodes.GETSTATIC,
                    target = "Lio/redspace/ironsspellbooks/particle/FallingBlockParticle;toRender:Ljava/util/List;"))
    private List<Object> mic$queueIntoThisPass(List<Object> stockQueue) {
        return PassLevel.isSecondaryPass() ? PortalDebrisQueue.current() : stockQueue;
    }
}
