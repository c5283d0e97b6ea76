package com.garnelia.gallifreyslegacy.compat.portal.dimensions;

import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.EventHooks;

import org.slf4j.Logger;

/**
 * Posts {@code EntityTravelToDimensionEvent} and {@code PlayerEvent.PlayerChangedDimensionEvent}
 * for dimension changes performed by Immersive Portals' {@code ServerTeleportationManager}.
 *
 * <ul>
 *   <li>{@code EntityTravelToDimensionEvent} at the start of the dimension change. Portal
 *       crossings are announced earlier, where a cancellation can still refuse them (see
 *       {@link com.garnelia.gallifreyslegacy.compat.portal.dimensions.mixin.PortalCrossingVetoMixin});
 *       elsewhere a cancellation can only be reported.
 *   <li>{@code PlayerEvent.PlayerChangedDimensionEvent} at the {@code RETURN} of the player
 *       dimension change.
 * </ul>
 */
public final class ImmersivePortalsDimensionBridge {

    public static final Logger LOGGER = LogUtils.getLogger();

    public static final String LOG_PREFIX =
            "[Make it Compatible: Immersive Portals / dimension-change bridge] ";

    /**
     * Entities whose travel event is being posted on this thread, tracked by identity, so a
     * re-entrant post for the same entity is skipped.
     */
    private static final ThreadLocal<Set<Entity>> POSTING =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    /** Caps how many late-cancellation warnings are logged. */
    private static final AtomicInteger LATE_CANCEL_BUDGET = new AtomicInteger(20);

    /** Caps how many listener failures are logged. */
    private static final AtomicInteger LISTENER_ERROR_BUDGET = new AtomicInteger(20);

    private ImmersivePortalsDimensionBridge() {}

    /**
     * Read from config on every call; the veto and funnel mixins all check it before posting.
     */
    public static boolean enabled() {
        return MicImmPtlConfig.bridgeDimensionChangeEvents();
    }

    /** Gated independently of {@link #enabled()}. */
    public static boolean hygieneEnabled() {
        return MicImmPtlConfig.portalStateHygiene();
    }

    /**
     * A null entity or destination counts as no dimension change, so callers skip posting.
     */
    public static boolean isDimensionChange(Entity entity, ResourceKey<Level> destination) {
        return entity != null && destination != null
                && entity.level().dimension() != destination;
    }

    /**
     * @return {@code false} only if a listener cancelled the crossing. Returns {@code true} when
     *         already posting for this entity, or when a listener threw.
     */
    public static boolean postTravelToDimension(Entity entity, ResourceKey<Level> destination) {
        // The set is per thread. A listener that moves the same entity again re-enters here and is
        // answered "not cancelled" instead of posting a nested event.
        Set<Entity> posting = POSTING.get();
        if (!posting.add(entity)) {
            return true;
        }
        try {
            // False means a listener cancelled the event.
            return CommonHooks.onTravelToDimension(entity, destination);
        } catch (Throwable t) {
            // A throwing listener is treated as approval, so the teleport is not aborted halfway.
            reportListenerFailure("EntityTravelToDimensionEvent", entity, destination, t);
            return true;
        } finally {
            // Runs even when a listener throws, so a later crossing of this entity on this thread
            // posts normally.
            posting.remove(entity);
        }
    }

    /** Called once the player exists in the destination. */
    public static void postPlayerChangedDimension(Player player,
                                                  ResourceKey<Level> from,
                                                  ResourceKey<Level> to) {
        try {
            // Caught so a failing listener cannot break out of the player dimension change after
            // it has completed.
            EventHooks.firePlayerChangedDimensionEvent(player, from, to);
        } catch (Throwable t) {
            reportListenerFailure("PlayerEvent$PlayerChangedDimensionEvent", player, to, t);
        }
    }

    /** The crossing has already committed: nothing can be undone here. */
    public static void reportLateCancellation(Entity entity, ResourceKey<Level> destination) {
        // getAndUpdate never goes below 0. Starting at 20, the first 20 calls see 20 down to 1 and
        // log; from the 21st on, nothing is logged.
        if (LATE_CANCEL_BUDGET.getAndUpdate(n -> n > 0 ? n - 1 : 0) <= 0) {
            return;
        }
        LOGGER.warn(LOG_PREFIX + "a listener cancelled "
                + "EntityTravelToDimensionEvent for {} -> {}, but the event was posted from "
                + "Immersive Portals' teleport itself (command, dimension evacuation, PortalAPI or "
                + "a mod calling ServerTeleportationManager directly), where the crossing can no "
                + "longer be called off. The crossing proceeded. Cancellation only works for portal "
                + "crossings, which are refused at Portal#canTeleportEntity time.",
                entity, destination.location());
    }

    /**
     * Shared by both events and rate-limited by its own budget, separate from late cancellations.
     */
    private static void reportListenerFailure(String eventName,
                                              Entity entity,
                                              ResourceKey<Level> destination,
                                              Throwable failure) {
        if (LISTENER_ERROR_BUDGET.getAndUpdate(n -> n > 0 ? n - 1 : 0) <= 0) {
            return;
        }
        LOGGER.error(LOG_PREFIX + "a listener of {} threw while {} crossed to {}. Immersive Portals "
                + "never fired this event before, so the listener has probably never run on a "
                + "portal crossing; the crossing was allowed to finish rather than aborting "
                + "mid-teleport. Set bridgeDimensionChangeEvents=false in "
                + "config/gallifreys_legacy-portal-compat.toml to stop posting these events entirely.",
                eventName, entity, destination.location(), failure);
    }
}
