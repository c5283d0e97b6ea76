/*
 * Intercepts the Refraction library's render callback inside vanilla level rendering. The callback
 * is dropped while the portal pipeline guard reports a portal sub-pass, and is otherwise forwarded
 * through reflection.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.refraction;

import com.garnelia.gallifreyslegacy.client.PortalPipelineGuard;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LevelRenderer.class)
public abstract class MixinRefractionLevelRenderer {
    @Redirect(
            method = "renderLevel",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/refractionapi/refraction/events/RefractionClientEvents$RenderContext;onRender(Lnet/refractionapi/refraction/events/LevelRenderContext;)V"
            ),
            require = 0
    )
    private void gallifreys$skipRefractionDuringPortalPass(Object handler, Object context) {
        if (PortalPipelineGuard.isPortalSubPass()) {
            return;
        }
        // The method is looked up by name and parameter class. Any reflective failure is swallowed
        // and the callback is skipped for that call, including a missing class or method and an
        // exception thrown inside onRender.
        try {
            Method onRender = handler.getClass().getMethod(
                    "onRender",
                    Class.forName("net.refractionapi.refraction.events.LevelRenderContext")
            );
            onRender.invoke(handler, context);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
