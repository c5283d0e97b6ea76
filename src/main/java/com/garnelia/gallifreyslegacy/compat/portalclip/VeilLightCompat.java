/*
 * Wraps Veil's deferred-light API so that adding a light does not throw into the caller, and
 * mirrors doorway glows from PortalLightBridge onto Veil point lights. safeAddLight reaches into
 * LightRenderer's private per-type renderer map, creating the renderer for a light type if absent;
 * on failure it logs and returns a proxy handle that reports itself invalid. syncDoorways takes
 * the full current list of glows and creates, updates or closes lights so that DOORWAY_LIGHTS
 * (portal id to handle) and APPLIED (portal id to last glow written) follow that list. All state
 * is static and unsynchronised, and safeAddLight asserts it runs on the render thread or during
 * init.
 */
package com.garnelia.gallifreyslegacy.compat.portalclip;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.light.PortalLightBridge;
import com.mojang.blaze3d.systems.RenderSystem;

import foundry.veil.api.client.registry.LightTypeRegistry;
import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.light.data.LightData;
import foundry.veil.api.client.render.light.data.PointLightData;
import foundry.veil.api.client.render.light.renderer.LightRenderHandle;
import foundry.veil.api.client.render.light.renderer.LightRenderer;
import foundry.veil.api.client.render.light.renderer.LightTypeRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.NativeResource;

/** Safe add, doorway glow sync, noop handles for Veil/GL edge cases. */
public final class VeilLightCompat {
    /**
     * The first addLight failure is logged as a warning and later ones only at debug level, so
     * repeated failures do not repeat the warning.
     */
    private static boolean warned;
    @Nullable private static Class<?> handleClass;
    /**
     * Maps a portal id to the Veil handle of that doorway's point light; a handle is stored only
     * if it was valid right after being added.
     */
    private static final Map<Integer, LightRenderHandle<PointLightData>> DOORWAY_LIGHTS = new HashMap<>();

    private VeilLightCompat() {}

    /**
     * A null light is rejected with NullPointerException before the try, so it is not turned into
     * a noop handle. Other failures, including one from creating the type renderer, are logged and
     * replaced by a handle whose isValid is false.
     */
    public static <T extends LightData> LightRenderHandle<T> safeAddLight(LightRenderer lightRenderer, T light) {
        Objects.requireNonNull(light, "light");
        RenderSystem.assertOnRenderThreadOrInit();
        try {
            LightTypeRenderer<?> renderer = rendererFor(lightRenderer, light);
            @SuppressWarnings("unchecked")
            LightTypeRenderer<T> typed = (LightTypeRenderer<T>) renderer;
            return typed.addLight(light);
        } catch (Throwable t) {
            logAddLightFailure(light, t);
            return noopHandle(light);
        }
    }

    private static LightTypeRenderer<?> rendererFor(LightRenderer lightRenderer, LightData light) {
        Map<LightTypeRegistry.LightType<?>, LightTypeRenderer<?>> renderers = renderersOf(lightRenderer);
        // computeIfAbsent stores the new type renderer in Veil's own map, so later lights of the
        // same type reuse it.
        return renderers.computeIfAbsent(light.getType(), type -> type.rendererFactory().createRenderer());
    }

    @SuppressWarnings("unchecked")
    private static Map<LightTypeRegistry.LightType<?>, LightTypeRenderer<?>> renderersOf(LightRenderer lightRenderer) {
        try {
            // A missing field is rethrown as IllegalStateException, which safeAddLight catches and
            // turns into a noop handle.
            java.lang.reflect.Field field = LightRenderer.class.getDeclaredField("renderers");
            field.setAccessible(true);
            return (Map<LightTypeRegistry.LightType<?>, LightTypeRenderer<?>>) field.get(lightRenderer);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends LightData> LightRenderHandle<T> noopHandle(T light) {
        try {
            if (!initHandleClass()) {
                throw new IllegalStateException("Veil LightRenderHandle unavailable");
            }
            InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
                case "getLightData" -> light;
                case "markDirty", "free", "close" -> null;
                case "isValid" -> false;
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "toString" -> "gallifreys_legacy/noop_veil_light_handle";
                default -> defaultValue(method);
            };
            return (LightRenderHandle<T>) Proxy.newProxyInstance(
                    VeilLightCompat.class.getClassLoader(),
                    new Class<?>[] {handleClass, NativeResource.class},
                    handler);
        } catch (Throwable t) {
            throw new IllegalStateException("Failed to create noop Veil light handle", t);
        }
    }

    @Nullable
    private static Object defaultValue(Method method) {
        Class<?> returnType = method.getReturnType();
        if (returnType == boolean.class) {
            return false;
        }
        if (returnType == int.class) {
            return 0;
        }
        if (returnType == float.class) {
            return 0.0F;
        }
        if (returnType == double.class) {
            return 0.0D;
        }
        if (returnType == long.class) {
            return 0L;
        }
        if (returnType == short.class) {
            return (short) 0;
        }
        if (returnType == byte.class) {
            return (byte) 0;
        }
        if (returnType == char.class) {
            return '\0';
        }
        return null;
    }

    private static void logAddLightFailure(LightData light, Throwable t) {
        if (!warned) {
            warned = true;
            TardisMod.LOGGER.warn(
                    "Veil deferred light registration failed ({}). Area/spot lights from other mods may not render on this GPU/driver: {}",
                    light.getType(),
                    t.toString());
        } else {
            TardisMod.LOGGER.debug("Veil addLight failed again: {}", t.toString());
        }
    }

    // ── Point-light doorway glows (PortalLightBridge) ──────────────────────

    private static final Map<Integer, PortalLightBridge.DoorGlow> APPLIED =
            new java.util.HashMap<>();

    /** Sync the given door glows onto managed Veil point lights; lights of doors no longer present are closed. */
    public static void syncDoorways(List<PortalLightBridge.DoorGlow> glows) {
        // With no client level loaded, every light is closed and both maps are emptied.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            releaseAll();
            return;
        }
        java.util.Set<Integer> live = new java.util.HashSet<>();
        for (PortalLightBridge.DoorGlow glow : glows) {
            // Glows at level 0 or below, or in a dimension other than the client's current one,
            // count as absent and lose their light at the end of this pass.
            if (glow.level() <= 0 || !minecraft.level.dimension().equals(glow.dimension())) {
                continue;
            }
            live.add(glow.portalId());
            LightRenderHandle<PointLightData> handle = DOORWAY_LIGHTS.get(glow.portalId());
            // A glow equal to the one last applied for its id, with a still-valid handle, needs no
            // work.
            if (handle != null && handle.isValid() && glow.equals(APPLIED.get(glow.portalId()))) {
                continue;
            }
            // Recorded before the handle work, so if adding a new light fails the id keeps an
            // APPLIED entry but no handle; the next call finds no handle and tries again.
            APPLIED.put(glow.portalId(), glow);
            if (handle != null && handle.isValid()) {
                update(handle.getLightData(), glow);
                handle.markDirty();
                continue;
            }
            // A missing or invalid handle leads to a fresh light; a failed add, including a noop
            // handle from safeAddLight, is not stored.
            PointLightData light = new PointLightData();
            update(light, glow);
            handle = addDoorway(light);
            if (handle != null && handle.isValid()) {
                DOORWAY_LIGHTS.put(glow.portalId(), handle);
            }
        }
        // Closes and drops each light whose portal id was not seen live in this pass, together
        // with its APPLIED entry.
        DOORWAY_LIGHTS.entrySet().removeIf(entry -> {
            if (live.contains(entry.getKey())) {
                return false;
            }
            close(entry.getValue());
            APPLIED.remove(entry.getKey());
            return true;
        });
        // Also drops APPLIED entries for ids that are no longer live but never had a handle to
        // close above.
        APPLIED.keySet().removeIf(id -> !live.contains(id));
    }

    private static void update(PointLightData light, PortalLightBridge.DoorGlow glow) {
        light.setPosition(glow.x(), glow.y(), glow.z());
        // The radius follows the glow level with a floor of 1: level 3 gives 3.0, and any level
        // below 1 gives 1.0.
        light.setRadius(Math.max(1.0F, glow.level()));
        light.setColor(glow.red(), glow.green(), glow.blue());
        light.setBrightness(1.0F);
    }

    @Nullable
    private static LightRenderHandle<PointLightData> addDoorway(PointLightData light) {
        try {
            // Returns null while Veil has no renderer yet, and any exception also gives null, so
            // syncDoorways tries again on its next call.
            if (VeilRenderSystem.renderer() == null) {
                return null;
            }
            return safeAddLight(VeilRenderSystem.renderer().getLightRenderer(), light);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void releaseAll() {
        for (LightRenderHandle<PointLightData> handle : DOORWAY_LIGHTS.values()) {
            close(handle);
        }
        DOORWAY_LIGHTS.clear();
        APPLIED.clear();
    }

    private static void close(LightRenderHandle<?> handle) {
        if (handle == null) {
            return;
        }
        try {
            handle.close();
        } catch (Throwable ignored) {
            // close failures are ignored
        }
    }

    /**
     * Caches the LightRenderHandle class after the first successful lookup; a failed lookup is
     * tried again on the next call.
     */
    private static boolean initHandleClass() {
        if (handleClass != null) {
            return true;
        }
        try {
            handleClass = Class.forName("foundry.veil.api.client.render.light.renderer.LightRenderHandle");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
