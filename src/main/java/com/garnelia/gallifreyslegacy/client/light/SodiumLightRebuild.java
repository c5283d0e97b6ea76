package com.garnelia.gallifreyslegacy.client.light;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Sodium lighting-change refresh.</b>
 *
 * <p>Sodium bakes block geometry into render-region meshes, so a portal changing its light
 * must force a rebuild of the area it overlaps — otherwise the affected blocks keep their old
 * light until something else dirties them.  This calls Sodium's public
 * {@code SodiumWorldRenderer.scheduleRebuildForBlockArea(..., important)}.
 *
 * <p>Reflection, soft-failing: with Sodium absent or its API shaped differently this resolves nothing
 * and {@link #schedule} returns {@code false}.
 */
public final class SodiumLightRebuild {
    /**
     * Filled once by resolve. A failed resolution is never retried.
     */
    private static boolean resolved;
    private static boolean available;
    private static @Nullable Method instance;   // SodiumWorldRenderer.instanceNullable() or instance()
    private static @Nullable Method schedule;   // scheduleRebuildForBlockArea(6 ints, boolean)

    private SodiumLightRebuild() {
    }

    public static boolean present() {
        resolve();
        return available;
    }

    /**
     * Schedule a render-region rebuild over the block area whose six coordinates {@code box} holds,
     * in the order Sodium's method takes them.  Returns {@code false} when Sodium is absent,
     * {@code level} isn't the live level, or the call fails.
     */
    public static boolean schedule(Level level, int[] box) {
        resolve();
        if (!available || level == null || box == null || instance == null || schedule == null) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // Only the client's current level is accepted. Any other Level instance returns false.
        if (mc.level != level) {
            return false;
        }
        try {
            Object renderer = instance.invoke(null);
            // With no renderer the request is dropped and false is returned.
            if (renderer == null) {
                return false;
            }
            schedule.invoke(renderer,
                    box[0], box[1], box[2], box[3], box[4], box[5], Boolean.FALSE);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        // Set first, so a failed lookup is not repeated on each call.
        resolved = true;
        try {
            Class<?> cls = Class.forName(
                    "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer");
            Method inst;
            try {
                // Prefers instanceNullable and falls back to instance.
                inst = cls.getMethod("instanceNullable");
            } catch (NoSuchMethodException e) {
                inst = cls.getMethod("instance");
            }
            Method sched = cls.getMethod("scheduleRebuildForBlockArea",
                    int.class, int.class, int.class, int.class, int.class, int.class, boolean.class);
            inst.setAccessible(true);
            sched.setAccessible(true);
            instance = inst;
            schedule = sched;
            // Reached only when both the getter and the rebuild method were found.
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
    }
}
