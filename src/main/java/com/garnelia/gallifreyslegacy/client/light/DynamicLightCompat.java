/*
 * Looks up, once, a numeric block-light method on a dynamic-light mod through reflection, then
 * calls it for each luminance query. The first luminance call runs ensureResolved, which checks
 * the mod ids, then tries each candidate class: it finds a singleton through instanceOf and a
 * method through findMethod and match. The result is kept in the static fields method, instance
 * and takesLevel. Every failure along the way leaves method null, and then luminance answers 0.
 */
package com.garnelia.gallifreyslegacy.client.light;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Optional dynamic-light bridge.</b>
 *
 * <p>Query {@linkplain #luminance(Level, BlockPos) block emission levels} from the
 * dynamic-light mods (LambDynamicLights / ryoamiclights) so portals can merge
 * those sources into the interior lightmap pass — nothing more.
 *
 * <p>Everything here is reflection-based and soft-failing:
 * when none of the target mods are loaded, or when any API shape does not match what we expect,
 * {@link #luminance} just returns 0.  If nothing looks right, this class contributes no light —
 * the compositor keeps working, just without dynamic block glow.
 */
public final class DynamicLightCompat {
    /**
     * Mod ids passed to ImmersivePortalsClipCompat.isModLoaded; any single loaded id is enough to
     * attempt the class lookup.
     */
    private static final String[] MOD_IDS = {"lambdynlights", "ryoamiclights"};

    /**
     * Tried in order; the first class that yields a callable method wins, and later classes are
     * not examined.
     */
    private static final String[] CLASS_NAMES = {
            "dev.lambdaurora.lambdynlights.LambDynLights",
            "dev.lambdaurora.lambdynlights.api.DynamicLightsContext"};

    /**
     * Tried in order per class; for each name the two-argument (Level or BlockGetter, BlockPos)
     * forms are checked before the BlockPos-only form.
     */
    private static final String[] METHOD_NAMES = {
            "getDynamicLightLevel", "getDynamicLight", "getLuminance", "getLightLevel"};

    /**
     * Latched before any lookup work, so a failed or partial resolution is never retried during
     * this run.
     */
    private static boolean resolved;
    private static @Nullable Method method;
    private static @Nullable Object instance;
    /**
     * True when the chosen method takes (level, pos); false means it is invoked with pos alone.
     */
    private static boolean takesLevel;

    private DynamicLightCompat() {
    }

    /**
     * @return emission 0..15 at {@code pos}, or 0 when no compatible mod / API is present
     */
    public static int luminance(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return 0;
        }
        ensureResolved();
        if (method == null) {
            return 0;
        }
        try {
            // Static targets are invoked with a null receiver; instance targets use the singleton
            // captured during resolution.
            Object receiver = Modifier.isStatic(method.getModifiers()) ? null : instance;
            if (receiver == null && !Modifier.isStatic(method.getModifiers())) {
                return 0;
            }
            // A Level is accepted where the target declares BlockGetter because Level implements
            // it; anything the target throws ends in the catch below and yields 0.
            Object raw = takesLevel ? method.invoke(receiver, level, pos) : method.invoke(receiver, pos);
            return clampLevel(raw);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static void ensureResolved() {
        if (resolved) {
            return;
        }
        resolved = true;
        if (!anyModLoaded()) {
            return;
        }
        for (String className : CLASS_NAMES) {
            try {
                Class<?> clazz = Class.forName(className);
                Object inst = instanceOf(clazz);
                Method found = findMethod(clazz);
                if (found == null) {
                    continue;
                }
                // A found method is kept only if it can actually be called: either it is static or
                // a singleton was obtained.
                if (inst != null || Modifier.isStatic(found.getModifiers())) {
                    found.setAccessible(true);
                    method = found;
                    instance = inst;
                    // findMethod only matches one- or two-parameter signatures, so two parameters
                    // always means (Level or BlockGetter, BlockPos).
                    takesLevel = found.getParameterCount() == 2;
                    return;
                }
            } catch (Throwable ignored) {
                // next class name
            }
        }
    }

    private static boolean anyModLoaded() {
        for (String id : MOD_IDS) {
            if (ImmersivePortalsClipCompat.isModLoaded(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Conventions are tried in order: static no-arg getters get, getInstance and instance, then a
     * public static INSTANCE field; any value must be an instance of clazz.
     */
    private static @Nullable Object instanceOf(Class<?> clazz) {
        String[] getters = {"get", "getInstance", "instance"};
        for (String name : getters) {
            try {
                Method getter = clazz.getMethod(name);
                if (!Modifier.isStatic(getter.getModifiers())) {
                    continue;
                }
                Object value = getter.invoke(null);
                if (value != null && clazz.isInstance(value)) {
                    return value;
                }
            } catch (ReflectiveOperationException ignored) {
                // try the next convention
            }
        }
        try {
            Field field = clazz.getField("INSTANCE");
            if (Modifier.isStatic(field.getModifiers())) {
                Object value = field.get(null);
                if (clazz.isInstance(value)) {
                    return value;
                }
            }
        } catch (ReflectiveOperationException ignored) {
            TardisMod.LOGGER.debug("No dynamic-light instance on {}", clazz.getName());
        }
        return null;
    }

    private static @Nullable Method findMethod(Class<?> clazz) {
        for (String name : METHOD_NAMES) {
            Method m = match(clazz, name, Level.class, BlockPos.class);
            if (m == null) {
                m = match(clazz, name, BlockGetter.class, BlockPos.class);
            }
            if (m != null) {
                return m;
            }
            m = match(clazz, name, BlockPos.class);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private static @Nullable Method match(Class<?> clazz, String name, Class<?>... params) {
        try {
            Method m = clazz.getMethod(name, params);
            // Only int, float, double or their boxed forms are accepted, matching what clampLevel
            // can convert.
            if (isLevelNumber(m.getReturnType())) {
                return m;
            }
        } catch (NoSuchMethodException ignored) {
        }
        return null;
    }

    private static boolean isLevelNumber(Class<?> type) {
        return type == int.class || type == double.class || type == float.class
                || type == Integer.class || type == Double.class || type == Float.class;
    }

    private static int clampLevel(@Nullable Object raw) {
        if (raw == null) {
            return 0;
        }
        double v;
        if (raw instanceof Integer n) {
            v = n;
        } else if (raw instanceof Double d) {
            v = d;
        } else if (raw instanceof Float f) {
            v = f;
        } else {
            return 0;
        }
        // Out-of-range values become 0 rather than being clamped: 16 gives 0, 14.6 rounds to 15,
        // 0.3 rounds to 0.
        if (v <= 0 || v > 15) {
            return 0;
        }
        return (int) Math.round(v);
    }
}
