/*
 * Bridges Veil's render system and Immersive Portals by reaching Veil only through reflection, so
 * the class loads and runs whether or not Veil is present. The framebuffer push/pop and light
 * draw/composite wrappers, and clearLeakedFramebufferStack, return early while shouldStandDown is
 * true, which means Veil is loaded and PortalPipelineGuard reports a portal sub-pass. Veil Method
 * handles are looked up lazily and cached in static fields, and reflective failures are caught so
 * callers see a no-op or false. onVeilProgramBind works the other way round and acts only while a
 * portal is being rendered, pushing the active clip plane into a Veil shader program.
 */
package com.garnelia.gallifreyslegacy.compat.portalclip;

import com.garnelia.gallifreyslegacy.client.PortalPipelineGuard;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

/**
 * Veil + Immersive Portals seam wiring.
 */
public final class ImmersivePortalsVeilCompat {
    /**
     * Boxed so that null means not yet computed; the first isActive call fixes the answer for the
     * rest of the run.
     */
    private static Boolean active;
    /**
     * These cached handles stay null until their getter finds the method, so a failed lookup is
     * tried again on the next call rather than remembered.
     */
    @Nullable private static Method framebufferPushM;
    @Nullable private static Method framebufferPopM;
    @Nullable private static Method drawLightsM;
    @Nullable private static Method compositeLightsM;

    private ImmersivePortalsVeilCompat() {}

    public static boolean isActive() {
        if (active != null) {
            return active;
        }
        active = ImmersivePortalsClipCompat.isImmersivePortalsLoaded() && isVeilLoaded();
        return active;
    }

    /** True during a portal sub-pass while Veil is loaded. */
    public static boolean shouldStandDown() {
        return isVeilLoaded() && PortalPipelineGuard.isPortalSubPass();
    }

    /**
     * Reads Veil's private static renderer field. Returns false when Veil is not loaded, when the
     * field cannot be read, or when the field is still null.
     */
    public static boolean isRendererReady() {
        if (!isVeilLoaded()) {
            return false;
        }
        try {
            // Looked up by name instead of imported so this class never links against Veil; a
            // missing class or field lands in the catch and reads as not ready.
            Class<?> veil = Class.forName("foundry.veil.api.client.render.VeilRenderSystem");
            Field renderer = veil.getDeclaredField("renderer");
            renderer.setAccessible(true);
            return renderer.get(null) != null;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /** Portal sub-pass — skip Veil first-person / dynamic FBO touches. */
    public static boolean shouldSkipPipelineFramebuffer() {
        return shouldStandDown();
    }

    /**
     * Frees Veil's first-person render targets, then every dynamic framebuffer held by the
     * renderer's buffer manager, then sets the manager's pointer field to 0. The two try blocks
     * are independent, so a failure in the first-person step still lets the dynamic buffers be
     * freed. There is no Veil-loaded or sub-pass guard here; with Veil absent Class.forName fails
     * in both blocks and nothing else happens.
     */
    public static void discardFirstPersonTargets() {
        try {
            Class<?> firstPerson =
                    Class.forName("foundry.veil.impl.client.render.pipeline.VeilFirstPersonRenderer");
            Method free = firstPerson.getDeclaredMethod("free");
            free.setAccessible(true);
            free.invoke(null);
        } catch (Throwable ignored) {
            // Veil internals are optional
        }
        try {
            Class<?> veil = Class.forName("foundry.veil.api.client.render.VeilRenderSystem");
            Object renderer = veil.getMethod("renderer").invoke(null);
            if (renderer == null) {
                return;
            }
            Object manager = renderer.getClass().getMethod("getDynamicBufferManger").invoke(renderer);
            if (manager == null) {
                return;
            }
            Field bufferListF =
                    manager.getClass().getDeclaredField("dynamicFramebuffers");
            bufferListF.setAccessible(true);
            Object raw = bufferListF.get(manager);
            if (raw instanceof List<?> buffers) {
                // Iterates over a copy so that changes to the live list during the free calls
                // cannot break the loop, and catches each failure on its own so one bad
                // framebuffer does not stop the rest from being freed.
                for (Object framebuffer : new ArrayList<>(buffers)) {
                    try {
                        framebuffer.getClass().getMethod("free").invoke(framebuffer);
                    } catch (Throwable ignored) {
                        // keep freeing the remaining buffers
                    }
                }
                buffers.clear();
            }
            // The pointer is reset only after the list has been emptied; if this field lookup
            // fails, the buffers stay freed and cleared but the pointer keeps its old value.
            Field pointerF = manager.getClass().getDeclaredField("dynamicFboPointer");
            pointerF.setAccessible(true);
            pointerF.setInt(manager, 0);
        } catch (Throwable ignored) {
            // Veil internals are optional
        }
    }

    /**
     * Empties Veil's static framebuffer stack, doing nothing during a portal sub-pass. It asks
     * isEmpty first and calls clear only when the stack holds something.
     */
    public static void clearLeakedFramebufferStack() {
        if (!isVeilLoaded() || shouldStandDown()) {
            return;
        }
        try {
            Class<?> stack =
                    Class.forName("foundry.veil.api.client.render.framebuffer.FramebufferStack");
            Object empty = stack.getMethod("isEmpty").invoke(null);
            if (empty instanceof Boolean vacant && vacant) {
                return;
            }
            stack.getMethod("clear").invoke(null);
        } catch (ReflectiveOperationException ignored) {
            // Veil absent or different API
        }
    }

    /**
     * Push and pop skip under the same condition, so a skipped push is matched by a skipped pop as
     * long as the sub-pass state does not change between the two calls.
     */
    public static void veilFramebufferPush(@Nullable ResourceLocation id) {
        if (shouldSkipPipelineFramebuffer()) {
            return;
        }
        try {
            Method push = framebufferPushM();
            if (push != null) {
                push.invoke(null, id);
            }
        } catch (ReflectiveOperationException ignored) {
            // Veil absent or different API
        }
    }

    public static void veilFramebufferPop(@Nullable ResourceLocation id) {
        if (shouldSkipPipelineFramebuffer()) {
            return;
        }
        try {
            Method pop = framebufferPopM();
            if (pop != null) {
                pop.invoke(null, id);
            }
        } catch (ReflectiveOperationException ignored) {
            // Veil absent or different API
        }
    }

    /**
     * Returns Veil's own boolean from drawLights. It returns false when skipped, when the method
     * is unavailable, when the call fails reflectively, or when the result is not a Boolean. The
     * frustum is taken as Object because its class, CullFrustum, is only resolved at runtime.
     */
    public static boolean veilDrawLights(
            net.minecraft.util.profiling.ProfilerFiller profiler, Object frustum) {
        if (shouldSkipPipelineFramebuffer()) {
            return false;
        }
        try {
            Method draw = drawLightsM();
            if (draw == null) {
                return false;
            }
            Object result = draw.invoke(null, profiler, frustum);
            return result instanceof Boolean b && b;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Follows the same skip rule as veilDrawLights, so lights are neither drawn nor composited
     * during a portal sub-pass.
     */
    public static void veilCompositeLights(net.minecraft.util.profiling.ProfilerFiller profiler) {
        if (shouldSkipPipelineFramebuffer()) {
            return;
        }
        try {
            Method composite = compositeLightsM();
            if (composite != null) {
                composite.invoke(null, profiler);
            }
        } catch (ReflectiveOperationException ignored) {
            // Veil absent or different API
        }
    }

    /**
     * Acts only when isActive is true, ShaderPackCompat.packShading() is false and a portal is
     * being rendered. It syncs the GPU clip distance first, then gets or creates the program's
     * iportal_ClippingEquation uniform through the program's getOrCreateUniform(CharSequence) and
     * hands it to the clip compat for upload. A program whose class lacks that method falls into
     * the catch and is left as it was.
     */
    public static void onVeilProgramBind(Object shaderProgramImpl) {
        if (!isActive() || ShaderPackCompat.packShading() || !ImmersivePortalsClipCompat.isPortalRendering()) {
            return;
        }
        try {
            ImmersivePortalsClipCompat.syncGpuClipDistance();
            Method getUniform =
                    shaderProgramImpl
                            .getClass()
                            .getMethod("getOrCreateUniform", CharSequence.class);
            Object uniform = getUniform.invoke(shaderProgramImpl, "iportal_ClippingEquation");
            ImmersivePortalsClipCompat.uploadActiveClipUniform(uniform);
        } catch (ReflectiveOperationException ignored) {
            // program without the clipping uniform API
        }
    }

    private static boolean isVeilLoaded() {
        return ImmersivePortalsClipCompat.isModLoaded("veil");
    }

    /**
     * Resolves FramebufferStack.push(ResourceLocation) on first use and returns null while Veil is
     * not loaded or the lookup fails; the other three getters follow the same lazy pattern.
     */
    @Nullable
    private static Method framebufferPushM() {
        if (framebufferPushM != null || !isVeilLoaded()) {
            return framebufferPushM;
        }
        try {
            Class<?> stack = Class.forName("foundry.veil.api.client.render.framebuffer.FramebufferStack");
            framebufferPushM = stack.getMethod("push", ResourceLocation.class);
        } catch (ReflectiveOperationException ignored) {
            // method unavailable; stays null
        }
        return framebufferPushM;
    }

    @Nullable
    private static Method framebufferPopM() {
        if (framebufferPopM != null || !isVeilLoaded()) {
            return framebufferPopM;
        }
        try {
            Class<?> stack = Class.forName("foundry.veil.api.client.render.framebuffer.FramebufferStack");
            framebufferPopM = stack.getMethod("pop", ResourceLocation.class);
        } catch (ReflectiveOperationException ignored) {
            // method unavailable; stays null
        }
        return framebufferPopM;
    }

    @Nullable
    private static Method drawLightsM() {
        if (drawLightsM != null || !isVeilLoaded()) {
            return drawLightsM;
        }
        try {
            Class<?> veil = Class.forName("foundry.veil.api.client.render.VeilRenderSystem");
            Class<?> frustum = Class.forName("foundry.veil.api.client.render.CullFrustum");
            // The parameter type is loaded by name as well, so both classes must resolve for the
            // lookup to succeed.
            drawLightsM = veil.getMethod("drawLights", net.minecraft.util.profiling.ProfilerFiller.class, frustum);
        } catch (ReflectiveOperationException ignored) {
            // lights are skipped when unavailable
        }
        return drawLightsM;
    }

    @Nullable
    private static Method compositeLightsM() {
        if (compositeLightsM != null || !isVeilLoaded()) {
            return compositeLightsM;
        }
        try {
            Class<?> veil = Class.forName("foundry.veil.api.client.render.VeilRenderSystem");
            compositeLightsM = veil.getMethod("compositeLights", net.minecraft.util.profiling.ProfilerFiller.class);
        } catch (ReflectiveOperationException ignored) {
            // compositing is skipped when unavailable
        }
        return compositeLightsM;
    }
}
