/*
 * Watches the player's client dimension each tick and releases Immersive Portals secondary client
 * worlds for mirrored exterior dimensions once the player is outside a TARDIS dimension. Leaving a
 * TARDIS interior, arriving in a dimension Immersive Portals also holds as a separate world, or an
 * explicit scheduleMirroredExteriorCleanup call sets a countdown. clientTick decrements that
 * countdown and runs the cleanup when it reaches zero. `ClientWorldLoader`'s `CLIENT_WORLD_MAP`
 * and `disposeDimensionDynamically` are reached by reflection and cached once found. A secondary
 * world is a map entry whose object is not `mc.level`; clearSessionState resets the tracking
 * between sessions.
 */
package com.garnelia.gallifreyslegacy.compat.flywheel;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.compat.ImmersivePortalsClientWorldCompat;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Reflection bridge to Immersive Portals {@code ClientWorldLoader} secondary dimensions
 * (primarily non-Tardis exterior worlds mirrored for portals/dim-stacks).
 */
public final class ImmersivePortalsClientWorldHelper {
    /**
     * Stays null while the lookup fails, so each clientWorldMap call retries it.
     */
    @Nullable private static Field clientWorldMapF;
    @Nullable private static Method disposeDimensionDynamicallyM;
    /**
     * Null after a session reset, so the first tick only records the dimension and never counts as
     * a change.
     */
    @Nullable private static ResourceKey<Level> lastPlayerDimension;

    /** Client ticks to wait before releasing stale secondaries; -1 when nothing is scheduled. */
    private static int deferredCleanupTicks = -1;
    /** Mirrored exterior dimensions handed over for release before their states were cleared. */
    private static final Set<ResourceKey<Level>> staleMirrored = new HashSet<>();

    private ImmersivePortalsClientWorldHelper() {
    }

    public static void clearSessionState() {
        lastPlayerDimension = null;
        deferredCleanupTicks = -1;
        staleMirrored.clear();
    }

    public static void clientTick(Minecraft mc) {
        // Returning here also pauses the countdown, so pending cleanup waits until a level and
        // player exist.
        if (!ImmersivePortalsClientWorldCompat.isActive() || mc.level == null || mc.player == null) {
            return;
        }
        ResourceKey<Level> current = mc.level.dimension();
        if (lastPlayerDimension != null && !lastPlayerDimension.equals(current)) {
            onPlayerDimensionChanged(lastPlayerDimension, current);
        }
        lastPlayerDimension = current;
        // Countdown states are -1 idle, positive waiting and 0 run now; scheduled at 2 between
        // ticks, it goes 2→1, then 1→0, then runs on the third tick.
        if (deferredCleanupTicks < 0) {
            return;
        }
        if (deferredCleanupTicks > 0) {
            deferredCleanupTicks--;
            return;
        }
        // Reset before running, so each schedule triggers exactly one cleanup.
        deferredCleanupTicks = -1;
        runDeferredCleanup(mc);
    }

    /**
     * Queue secondary-world cleanup for the given mirrored exterior dimensions.
     * Scheduled cleanup runs on {@link #clientTick}.
     */
    public static void scheduleMirroredExteriorCleanup(Collection<ResourceKey<Level>> mirrored) {
        // Keys accumulate across calls until runDeferredCleanup copies and clears the set.
        staleMirrored.addAll(mirrored);
        scheduleDeferredCleanup(2);
    }

    /**
     * True for Immersive Portals client worlds that are not the player's physical level
     * (portal/dim-stack mirrors).
     */
    public static boolean isIpSecondaryClientLevel(@Nullable ClientLevel level) {
        if (level == null || !ImmersivePortalsClientWorldCompat.isActive()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // The physical level is never treated as secondary, even when the map also holds it.
        if (level == mc.level) {
            return false;
        }
        Map<ResourceKey<Level>, ClientLevel> map = clientWorldMap();
        if (map == null) {
            return false;
        }
        ClientLevel mapped = map.get(level.dimension());
        // Identity check, so another ClientLevel object stored under the same key does not match.
        return mapped == level;
    }

    public static boolean hasSecondaryClientWorld(ResourceKey<Level> dimension) {
        Map<ResourceKey<Level>, ClientLevel> map = clientWorldMap();
        if (map == null || !map.containsKey(dimension)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // With no physical level loaded, any mapped dimension counts as secondary.
        return mc.level == null || mc.level != map.get(dimension);
    }

    public static Collection<ClientLevel> secondaryClientLevels() {
        Map<ResourceKey<Level>, ClientLevel> map = clientWorldMap();
        if (map == null || map.isEmpty()) {
            return List.of();
        }
        Minecraft mc = Minecraft.getInstance();
        List<ClientLevel> out = new ArrayList<>();
        for (ClientLevel level : map.values()) {
            if (level != null && level != mc.level) {
                out.add(level);
            }
        }
        return out;
    }

    private static void onPlayerDimensionChanged(ResourceKey<Level> from, ResourceKey<Level> to) {
        boolean leftInterior = ImmersivePortalsIntegration.isClientTardisDimension(from)
                && !ImmersivePortalsIntegration.isClientTardisDimension(to);
        if (leftInterior) {
            TardisMod.LOGGER.debug("Left TARDIS interior ({} -> {}) — scheduling deferred IP secondary cleanup",
                    from.location(), to.location());
            scheduleDeferredCleanup(2);
            return;
        }
        // At this point mc.level is already `to`, so this means Immersive Portals holds another
        // world object for the dimension just entered.
        if (!ImmersivePortalsIntegration.isClientTardisDimension(to)
                && hasSecondaryClientWorld(to)) {
            scheduleDeferredCleanup(2);
        }
    }

    private static void scheduleDeferredCleanup(int ticksFromNow) {
        // Never shortens a pending wait: a counter at 1 becomes 2, while a counter at -1 becomes
        // 2.
        deferredCleanupTicks = Math.max(deferredCleanupTicks, ticksFromNow);
    }

    private static void runDeferredCleanup(Minecraft mc) {
        if (mc.level == null) {
            return;
        }
        ResourceKey<Level> physical = mc.level.dimension();
        // Skipped inside a TARDIS dimension without clearing staleMirrored, so queued keys survive
        // until the next scheduled run.
        if (ImmersivePortalsIntegration.isClientTardisDimension(physical)) {
            return;
        }
        // The handed-over dimensions are walked, together with any still mirrored, from a copy.
        Set<ResourceKey<Level>> stale = new HashSet<>(staleMirrored);
        stale.addAll(ImmersivePortalsIntegration.mirroredExteriorDimensions());
        staleMirrored.clear();
        for (ResourceKey<Level> mirrored : stale) {
            // The world the player stands in is never disposed.
            if (mirrored.equals(physical)) {
                continue;
            }
            if (hasSecondaryClientWorld(mirrored)) {
                releaseSecondaryClientWorld(mirrored);
            }
        }
    }

    private static void releaseSecondaryClientWorld(ResourceKey<Level> dimension) {
        // Repeats the caller's check so dispose runs only for a key still held separately from
        // mc.level.
        if (!hasSecondaryClientWorld(dimension)) {
            return;
        }
        try {
            Method dispose = disposeDimensionDynamicallyM();
            if (dispose == null) {
                return;
            }
            // Static method, hence the null receiver.
            dispose.invoke(null, dimension);
            TardisMod.LOGGER.debug("Released Immersive Portals secondary client world for {}", dimension.location());
        } catch (ReflectiveOperationException e) {
            TardisMod.LOGGER.warn("Failed to release Immersive Portals secondary world for {}: {}",
                    dimension.location(), e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static Map<ResourceKey<Level>, ClientLevel> clientWorldMap() {
        try {
            if (clientWorldMapF == null) {
                Class<?> loader = Class.forName("qouteall.imm_ptl.core.ClientWorldLoader");
                clientWorldMapF = loader.getDeclaredField("CLIENT_WORLD_MAP");
                clientWorldMapF.setAccessible(true);
            }
            Object map = clientWorldMapF.get(null);
            // Any non-Map value yields null, which every caller treats as having no secondary
            // worlds.
            return map instanceof Map<?, ?> raw ? (Map<ResourceKey<Level>, ClientLevel>) raw : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Nullable
    private static Method disposeDimensionDynamicallyM() {
        // Once found the method is reused; failed lookups return null and are retried on the next
        // call.
        if (disposeDimensionDynamicallyM != null) {
            return disposeDimensionDynamicallyM;
        }
        try {
            Class<?> loader = Class.forName("qouteall.imm_ptl.core.ClientWorldLoader");
            disposeDimensionDynamicallyM = loader.getDeclaredMethod("disposeDimensionDynamically", ResourceKey.class);
            disposeDimensionDynamicallyM.setAccessible(true);
            return disposeDimensionDynamicallyM;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
