package com.garnelia.gallifreyslegacy.api.flight;

import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.WaypointView;
import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.console.TardisConsoleApi;
import com.garnelia.gallifreyslegacy.api.event.TardisWaypointEvent;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.ShipEvents;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.api.tardis.internal.SessionGate;
import com.garnelia.gallifreyslegacy.chronology.ChronologyFlight;
import com.garnelia.gallifreyslegacy.chronology.ChronologySessionManager;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisWaypoint;
import com.garnelia.gallifreyslegacy.flight.FastReturnScheduler;
import com.garnelia.gallifreyslegacy.flight.FlightDanceEngine;
import com.garnelia.gallifreyslegacy.flight.FlightDanceRecipe;
import com.garnelia.gallifreyslegacy.flight.FlightDanceRegistry;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.hull.TardisHull;
import com.garnelia.gallifreyslegacy.internal.ApiBridges;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Fly the TARDIS: destinations, takeoff/land, throttle, control mode, locks, fast return, waypoints,
 * and the flight-dance state.
 *
 * <h3>Destinations</h3>
 * A destination is fully described by a {@link WorldLocation}. Setting one never changes whether the
 * TARDIS is flying (use {@link #beginFlight}). {@link #setPilotDestination} is the same but flags the
 * destination as player-chosen.
 *
 * <h3>Launch</h3>
 * {@link #beginFlight} with a pilot mirrors the take-off button; without one it starts the flight
 * directly.
 *
 * <h3>Events</h3>
 * {@link ShipEvents} fire around destination, throttle, control mode, vortex, lock, anti-grav,
 * adventure and handbrake changes; each before-event is cancellable.
 */
@Deprecated(forRemoval = true)
public final class TardisFlightApi {
    /**
     * Static methods only; never instantiated.
     */
    private TardisFlightApi() {}

    // --- setDestination(destination), setPilotDestination(destination), clearDestination() ---

    public static ApiResult<Void> setDestination(MinecraftServer server, UUID tardisId,
                                                 WorldLocation location) {
        // Null arguments throw here instead of returning a failed ApiResult.
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        Objects.requireNonNull(location, "location");
        TardisData data = ApiInternals.data(server, tardisId);
        // An unknown id gives notFound before any event fires.
        if (data == null) return ApiResult.notFound();
        return applyDestination(server, data, location, false);
    }

    public static ApiResult<Void> setPilotDestination(MinecraftServer server, UUID tardisId,
                                                      WorldLocation location) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        Objects.requireNonNull(location, "location");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        return applyDestination(server, data, location, true);
    }

    public static ApiResult<Void> clearDestination(MinecraftServer server, UUID tardisId) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        return applyDestination(server, data, null, false);
    }

    /**
     * Apply a destination change through the session gate: cancellable before-phase, mutate + dirty,
     * post the matching after-event.
     */
    private static ApiResult<Void> applyDestination(MinecraftServer server, TardisData data,
                                                    @Nullable WorldLocation to, boolean exact) {
        // Read the old destination before any change so both the before and after events carry the
        // same from value.
        WorldLocation from = ApiInternals.wrap(data).destination();
        // When no API view resolves, no events fire but the destination is still changed and
        // saved.
        Tardis tardis = open(server, data.id());
        if (tardis != null
                && SessionGate.cancelled(new ShipEvents.DestinationBefore(tardis, SessionGate.source(), from, to))) {
            return ApiResult.cancelled();
        }
        if (to == null) {
            // A null target clears the destination.
            data.setDestination(null, null);
        } else {
            // exact is true only on the pilot path; setDestination and clearDestination both pass
            // false.
            data.setDestination(to.dimension(), to.pos(), to.facing(), to.diagonal(), to.perpStep(), to.depthStep(), exact);
        }
        ApiInternals.markDirty(server);
        if (tardis != null) {
            // The Before class is passed alongside the after-event so the gate can pair it with
            // its before phase.
            SessionGate.finish(new ShipEvents.DestinationAfter(tardis, SessionGate.source(), from, to),
                    ShipEvents.DestinationBefore.class);
        }
        return ApiResult.ok();
    }

    // --- beginFlight(pilot) ---

    /** {@link #beginFlight} with no pilot. */
    public static ApiResult<FlightActionResult> beginFlight(MinecraftServer server, UUID tardisId) {
        // No pilot means TardisFlightManager.beginFlight runs directly instead of the take-off
        // button path.
        return beginFlight(server, tardisId, null);
    }

    /**
     * Take the TARDIS off. With a pilot this behaves like the take-off button
     * ({@link TardisFlightManager#toggle}); without one it calls {@link TardisFlightManager#beginFlight}
     * directly.
     */
    public static ApiResult<FlightActionResult> beginFlight(MinecraftServer server, UUID tardisId,
                                                            @Nullable ServerPlayer pilot) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // With a pilot the take-off button path runs, so its outcome follows toggle rather than a
        // direct takeoff.
        TardisFlightManager.ToggleResult result = pilot == null
                ? TardisFlightManager.beginFlight(server, data)
                : TardisFlightManager.toggle(server, data, pilot);
        return wrapFlight(result);
    }

    // --- landNow() ---

    public static ApiResult<FlightActionResult> landNow(MinecraftServer server, UUID tardisId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        return wrapFlight(TardisFlightManager.landNow(server, data));
    }

    /** Map a {@link TardisFlightManager.ToggleResult} onto the host-safe api: {@code CANCELLED} reads as
     *  a cancellation, everything else rides through as an {@code ok} {@link FlightActionResult}. */
    private static ApiResult<FlightActionResult> wrapFlight(TardisFlightManager.ToggleResult result) {
        FlightActionResult mapped = ApiBridges.flightResult(result);
        // Only a CANCELLED outcome becomes a cancelled result. Every other outcome, including any
        // that did not take off or land, comes back as ok, so callers must read the outcome inside
        // the FlightActionResult.
        return mapped.outcome() == FlightActionOutcome.CANCELLED
                ? ApiResult.cancelled()
                : ApiResult.ok(mapped);
    }

    // --- fastReturn() ---

    /**
     * Fast-return: pilot the TARDIS to its saved previous location. Builtin console action, gated and
     * notified through {@link TardisConsoleApi}; a mid-flight TARDIS is an invalid action. Reports
     * whether the return started.
     */
    public static ApiResult<Boolean> fastReturn(MinecraftServer server, UUID tardisId,
                                                @Nullable ServerPlayer player) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // Flying is rejected before the console gate, so gate listeners and notifyBuiltin never
        // see an in-flight attempt.
        if (data.isFlying()) return ApiResult.invalid("in_flight");
        TardisHandle handle = ApiInternals.wrap(data);
        if (!TardisConsoleApi.gateBuiltin(server, handle, TardisConsoleApi.ACTION_FAST_RETURN, player)) {
            return ApiResult.cancelled();
        }
        boolean ok = applyFastReturn(server, data, player);
        // Listeners are notified after a gated attempt even when it did not start; ok carries that
        // result.
        TardisConsoleApi.notifyBuiltin(server, handle, TardisConsoleApi.ACTION_FAST_RETURN, player, ok);
        return ApiResult.ok(ok);
    }

    /**
     * The fast-return mechanics: with a player and an active chronology session the chronology return
     * flight starts; otherwise the saved previous location becomes the pilot destination and the
     * TARDIS either takes off directly (no player) or the return is scheduled via
     * {@link FastReturnScheduler}.
     *
     * @return {@code true} if a return was initiated
     */
    private static boolean applyFastReturn(MinecraftServer server, TardisData data,
                                           @Nullable ServerPlayer player) {
        // An active chronology session routes through its own return flight.
        if (player != null && ChronologySessionManager.get(data.id()).isPresent()) {
            TardisFlightManager.ToggleResult result = ChronologyFlight.beginReturn(server, data, player);
            return result.outcome() == TardisFlightManager.Outcome.TAKEOFF_STARTED;
        }
        if (!data.hasPreviousLocation()) return false;
        // Return before touching the destination, so a second request while one is scheduled
        // changes nothing and reports false.
        if (FastReturnScheduler.isPending(data.id())) return false; // a return is already scheduled

        // Promote the saved previous location to a pilot destination, then fly to it.
        data.setPilotDestination(data.previousDimension(), data.previousPos(), data.previousFacing(),
                data.previousDiagonal(), data.previousPerpStep(), data.previousDepthStep());
        ApiInternals.markDirty(server);
        if (player == null) {
            // Without a player, start the return flight directly.
            return TardisFlightManager.beginFlight(server, data).outcome() == TardisFlightManager.Outcome.TAKEOFF_STARTED;
        }
        // With a player the return is only scheduled, not started here, so true means it was
        // queued.
        return FastReturnScheduler.schedule(server, data, player);
    }

    // --- toggle(pilot) ---

    /** {@link #toggle} with no pilot attribution. */
    public static ApiResult<FlightActionResult> toggle(MinecraftServer server, UUID tardisId) {
        // No pilot, so a grounded TARDIS takes off through the direct beginFlight path.
        return toggle(server, tardisId, null);
    }

    /** The take-off / land button: grounded → {@link #beginFlight}, otherwise {@link #landNow}. */
    public static ApiResult<FlightActionResult> toggle(MinecraftServer server, UUID tardisId,
                                                       @Nullable ServerPlayer pilot) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // Only GROUNDED takes off. Every other flight state goes to landNow, and the pilot is
        // dropped on that path.
        return data.flightState() == TardisData.FlightState.GROUNDED
                ? beginFlight(server, tardisId, pilot)
                : landNow(server, tardisId);
    }

    // --- setThrottle(setting) ---

    /**
     * Set the space-time throttle ({@code 1..4}, clamped). Cancellable
     * ({@link com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.ThrottleBefore}).
     */
    public static ApiResult<Void> setThrottle(MinecraftServer server, UUID tardisId, int setting) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        int from = data.spaceTimeThrottle();
        // Clamp before the no-op check. For example, 0 becomes 1 and 9 becomes 4, so asking for 9
        // while already at 4 returns ok with no events.
        int to = Math.max(1, Math.min(4, setting));
        // An unchanged setting fires no events and does not mark the data dirty. The mode, vortex,
        // lock, anti-grav and adventure setters follow the same rule.
        if (from == to) return ApiResult.ok();
        Tardis tardis = open(server, data.id());
        if (tardis != null && SessionGate.cancelled(
                new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.ThrottleBefore(
                        tardis, SessionGate.source(), from, to))) {
            return ApiResult.cancelled();
        }
        data.setSpaceTimeThrottle(to);
        ApiInternals.markDirty(server);
        if (tardis != null) {
            SessionGate.finish(new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.ThrottleAfter(
                    tardis, SessionGate.source(), from, to),
                    com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.ThrottleBefore.class);
        }
        return ApiResult.ok();
    }

    // --- setControlMode(mode) ---

    /** Set the flight control mode. Cancellable ({@link com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.ControlModeBefore}). */
    public static ApiResult<Void> setControlMode(MinecraftServer server, UUID tardisId, ControlMode mode) {
        Objects.requireNonNull(mode, "mode");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        ControlMode from = ApiBridges.controlMode(data.flightControlMode());
        // Compare in API terms; the data value is mapped back only when it is written.
        if (from == mode) return ApiResult.ok();
        Tardis tardis = open(server, data.id());
        if (tardis != null && SessionGate.cancelled(
                new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.ControlModeBefore(
                        tardis, SessionGate.source(), from, mode))) {
            return ApiResult.cancelled();
        }
        data.setFlightControlMode(ApiBridges.flightControlMode(mode));
        ApiInternals.markDirty(server);
        if (tardis != null) {
            SessionGate.finish(new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.ControlModeAfter(
                    tardis, SessionGate.source(), from, mode),
                    com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.ControlModeBefore.class);
        }
        return ApiResult.ok();
    }

    // --- setVortexFlightEnabled(enabled) ---

    /** Toggle vortex flight (interior immersion re-synced). Cancellable
     *  ({@link com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.VortexBefore}). */
    public static ApiResult<Void> setVortexFlightEnabled(MinecraftServer server, UUID tardisId, boolean enabled) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        if (data.vortexFlightEnabled() == enabled) return ApiResult.ok();
        Tardis tardis = open(server, data.id());
        if (tardis != null && SessionGate.cancelled(
                new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.VortexBefore(
                        tardis, SessionGate.source(), enabled))) {
            return ApiResult.cancelled();
        }
        data.setVortexFlightEnabled(enabled);
        ApiInternals.markDirty(server);
        // Immersion is re-synced after the flag changes and before the after-event, so listeners
        // see the synced state.
        TardisFlightManager.syncInteriorImmersion(server, data);
        if (tardis != null) {
            SessionGate.finish(new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.VortexAfter(
                    tardis, SessionGate.source(), enabled),
                    com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.VortexBefore.class);
        }
        return ApiResult.ok();
    }

    // --- setPhysLock(enabled) ---

    /**
     * Toggle the physical lock. Engaging is rejected when the hull is broken.
     * Cancellable ({@link com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.PhysLockBefore}).
     */
    public static ApiResult<Void> setPhysLock(MinecraftServer server, UUID tardisId, boolean enabled) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // The hull check runs before the no-op check, so engaging on a broken hull fails even when
        // the lock is already on. Releasing the lock never hits this check.
        if (enabled && TardisHull.isBroken(data)) {
            return ApiResult.failed("The TARDIS is too badly damaged to lock down.");
        }
        if (data.physLock() == enabled) return ApiResult.ok();
        Tardis tardis = open(server, data.id());
        if (tardis != null && SessionGate.cancelled(
                new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.PhysLockBefore(
                        tardis, SessionGate.source(), enabled))) {
            return ApiResult.cancelled();
        }
        data.setPhysLock(enabled);
        ApiInternals.markDirty(server);
        if (tardis != null) {
            SessionGate.finish(new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.PhysLockAfter(
                    tardis, SessionGate.source(), enabled),
                    com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.PhysLockBefore.class);
        }
        return ApiResult.ok();
    }

    // --- setAntiGrav(enabled) ---

    /**
     * Toggle the anti-grav. Enabling it releases any drift. Cancellable
     * ({@link com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.AntiGravBefore}).
     */
    public static ApiResult<Void> setAntiGrav(MinecraftServer server, UUID tardisId, boolean enabled) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        if (data.antiGrav() == enabled) return ApiResult.ok();
        Tardis tardis = open(server, data.id());
        if (tardis != null && SessionGate.cancelled(
                new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.AntiGravBefore(
                        tardis, SessionGate.source(), enabled))) {
            return ApiResult.cancelled();
        }
        data.setAntiGrav(enabled);
        // Drift is released only when anti-grav turns on, after the flag is set; turning it off
        // leaves drift as it is.
        if (enabled) {
            FlightDanceEngine.releaseDrift(server, data);
        }
        ApiInternals.markDirty(server);
        if (tardis != null) {
            SessionGate.finish(new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.AntiGravAfter(
                    tardis, SessionGate.source(), enabled),
                    com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.AntiGravBefore.class);
        }
        return ApiResult.ok();
    }

    // --- setAdventureMode(enabled) ---

    /** Toggle adventure mode. Cancellable ({@link com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.AdventureBefore}). */
    public static ApiResult<Void> setAdventureMode(MinecraftServer server, UUID tardisId, boolean enabled) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        if (data.adventureMode() == enabled) return ApiResult.ok();
        Tardis tardis = open(server, data.id());
        if (tardis != null && SessionGate.cancelled(
                new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.AdventureBefore(
                        tardis, SessionGate.source(), enabled))) {
            return ApiResult.cancelled();
        }
        data.setAdventureMode(enabled);
        ApiInternals.markDirty(server);
        if (tardis != null) {
            SessionGate.finish(new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.AdventureAfter(
                    tardis, SessionGate.source(), enabled),
                    com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.AdventureBefore.class);
        }
        return ApiResult.ok();
    }

    // --- requestHandbrake() ---

    /** Request the handbrake. Cancellable
     *  ({@link com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.HandbrakeBefore}). */
    public static ApiResult<Void> requestHandbrake(MinecraftServer server, UUID tardisId) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // There is no no-op check here: every call fires both events and sets the pending flag
        // again, even if a request is already pending.
        Tardis tardis = open(server, data.id());
        if (tardis != null && SessionGate.cancelled(
                new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.HandbrakeBefore(
                        tardis, SessionGate.source()))) {
            return ApiResult.cancelled();
        }
        // This only records a pending request; nothing in this method applies the handbrake.
        data.setPendingHandbrake(true);
        ApiInternals.markDirty(server);
        if (tardis != null) {
            SessionGate.finish(new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.HandbrakeAfter(
                    tardis, SessionGate.source()),
                    com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.HandbrakeBefore.class);
        }
        return ApiResult.ok();
    }

    // --- putWaypoint(waypoint), deleteWaypoint(name) ---

    /**
     * Upsert a waypoint by name. Fires the cancellable {@link TardisWaypointEvent.Pre}; a waypoint the
     * data rejects is an invalid action. On success a non-cancellable {@link TardisWaypointEvent.Post}
     * carrying the {@link WaypointView} fires.
     */
    public static ApiResult<Void> putWaypoint(MinecraftServer server, UUID tardisId, WaypointView waypoint) {
        Objects.requireNonNull(waypoint, "waypoint");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        TardisHandle handle = ApiInternals.wrap(data);
        TardisWaypointEvent.Pre pre = new TardisWaypointEvent.Pre(
                server, handle, TardisWaypointEvent.Kind.PUT, waypoint.name(), waypoint);
        // Waypoint events go straight to the NeoForge bus rather than the session gate, so they
        // fire even when no API view resolves.
        NeoForge.EVENT_BUS.post(pre);
        // Pre fires before the data validates the waypoint, so listeners may see a waypoint that
        // is then rejected; no Post follows a rejection.
        if (pre.isCanceled()) return ApiResult.cancelled();
        String failure = data.putWaypoint(ApiBridges.waypoint(waypoint));
        // A null failure string means the data accepted the waypoint; otherwise the string becomes
        // the invalid reason.
        if (failure != null) return ApiResult.invalid(failure);
        ApiInternals.markDirty(server);
        // The mutation is committed; notify observers.
        NeoForge.EVENT_BUS.post(new TardisWaypointEvent.Post(
                server, handle, TardisWaypointEvent.Kind.PUT, waypoint.name(), waypoint));
        return ApiResult.ok();
    }

    /** Delete the named waypoint. Cancellable ({@link TardisWaypointEvent.Pre} with
     *  {@code kind == DELETE}), then a non-cancellable {@link TardisWaypointEvent.Post} carrying the view
     *  of the deleted waypoint. */
    public static ApiResult<Void> deleteWaypoint(MinecraftServer server, UUID tardisId, String name) {
        Objects.requireNonNull(name, "name");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // Read the waypoint before Pre so both events carry the view of what is being deleted.
        TardisWaypoint existing = data.waypoint(name);
        // A missing waypoint is reported before any event fires.
        if (existing == null) return ApiResult.notFound("waypoint");
        TardisHandle handle = ApiInternals.wrap(data);
        WaypointView view = ApiBridges.waypointView(existing);
        TardisWaypointEvent.Pre pre = new TardisWaypointEvent.Pre(
                server, handle, TardisWaypointEvent.Kind.DELETE, name, view);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) return ApiResult.cancelled();
        // If the delete reports false after Pre passed, it is treated as not found and no Post
        // fires.
        if (!data.deleteWaypoint(name)) return ApiResult.notFound("waypoint");
        ApiInternals.markDirty(server);
        NeoForge.EVENT_BUS.post(new TardisWaypointEvent.Post(
                server, handle, TardisWaypointEvent.Kind.DELETE, name, view));
        return ApiResult.ok();
    }

    // --- flightDance() ---

    /** The flight-dance state; empty when the TARDIS is unknown. */
    public static Optional<FlightDanceView> flightDance(MinecraftServer server, UUID tardisId) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return Optional.empty();
        // This can also be empty when the engine has no view for a known TARDIS.
        return FlightDanceEngine.view(data);
    }

    /** The flight controls currently damaged for the flight dance; empty when the TARDIS is unknown. */
    public static List<String> damagedFlightControls(MinecraftServer server, UUID tardisId) {
        TardisData data = ApiInternals.data(server, tardisId);
        // An unknown TARDIS gives an immutable empty list.
        if (data == null) return List.of();
        return data.flightDanceDamagedControls();
    }

    /** The registered flight-dance sequence ids. */
    public static List<ResourceLocation> flightDanceIds() {
        // Ids come out in the order FlightDanceRegistry.all() returns them.
        return FlightDanceRegistry.all().stream().map(FlightDanceRecipe::id).toList();
    }

    // --- estimateFlightCost() ---

    /** The Artron budget a take-off would reserve now. Returns {@code -1.0} when the TARDIS is
     *  unknown. */
    public static double estimateFlightCost(MinecraftServer server, UUID tardisId) {
        TardisData data = ApiInternals.data(server, tardisId);
        // -1.0 marks an unknown TARDIS.
        if (data == null) return -1.0;
        return ArtronEnergyManager.modifiedFlightBudget(server, data);
    }

    /** Resolve the API view of the TARDIS (null when it is unknown). */
    @Nullable
    private static Tardis open(MinecraftServer server, UUID id) {
        // A TARDIS with stored data but no entry here gives null, and callers then skip every
        // ShipEvents event.
        return Gallifrey.tardises().get(server, id).orElse(null);
    }
}
