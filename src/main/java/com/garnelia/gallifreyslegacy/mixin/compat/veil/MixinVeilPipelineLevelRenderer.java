/*
 * Redirects four Veil calls inside vanilla level rendering to static methods of the Immersive
 * Portals Veil compat, passing the original arguments through. The four calls are the framebuffer
 * stack push and pop, light drawing, and light compositing. Every redirect is optional, so a
 * target without one of these call sites still loads and keeps its other redirects.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.veil;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsVeilCompat;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LevelRenderer.class)
public abstract class MixinVeilPipelineLevelRenderer {
    /**
     * The redirected push is a static call, so the handler receives only its argument, the
     * framebuffer id.
     */
    @Redirect(
            method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lfoundry/veil/api/client/render/framebuffer/FramebufferStack;push(Lnet/minecraft/resources/ResourceLocation;)V", remap = false),
            require = 0
    )
    private static void gallifreys$redirectVeilFramebufferPush(ResourceLocation id) {
        ImmersivePortalsVeilCompat.veilFramebufferPush(id);
    }

    /**
     * Pop is rerouted through the same compat class as push, so both ends of a framebuffer stack
     * pairing go through one place.
     */
    @Redirect(
            method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lfoundry/veil/api/client/render/framebuffer/FramebufferStack;pop(Lnet/minecraft/resources/ResourceLocation;)V", remap = false),
            require = 0
    )
    private static void gallifreys$redirectVeilFramebufferPop(ResourceLocation id) {
        ImmersivePortalsVeilCompat.veilFramebufferPop(id);
    }

    /**
     * frustum is typed Object, so the handler does not name Veil's frustum type. The compat's
     * boolean result is what renderLevel sees in place of drawLights' own return value.
     */
    @Redirect(
            method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lfoundry/veil/api/client/render/VeilRenderSystem;drawLights(Lnet/minecraft/util/profiling/ProfilerFiller;Lfoundry/veil/api/client/render/CullFrustum;)Z", remap = false),
            require = 0
    )
    private static boolean gallifreys$redirectVeilDrawLights(ProfilerFiller profiler, Object frustum) {
        return ImmersivePortalsVeilCompat.veilDrawLights(profiler, frustum);
    }

    /**
     * Compositing is redirected separately from drawing, so the compat handles each step on its
     * own call inside the same renderLevel pass.
     */
    @Redirect(
            method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lfoundry/veil/api/client/render/VeilRenderSystem;compositeLights(Lnet/minecraft/util/profiling/ProfilerFiller;)V", remap = false),
            require = 0
    )
    private static void gallifreys$redirectVeilCompositeLights(ProfilerFiller profiler) {
        ImmersivePortalsVeilCompat.veilCompositeLights(profiler);
    }
}
