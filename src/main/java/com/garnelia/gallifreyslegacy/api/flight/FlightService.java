/*
 * Deprecated singleton entry point for flight requests. Each method passes its arguments unchanged
 * to the matching static TardisFlightApi method and returns that result as is. Callers use
 * INSTANCE rather than constructing one. The class keeps no state of its own, so call order and
 * any checks are whatever TardisFlightApi imposes.
 */
package com.garnelia.gallifreyslegacy.api.flight;

import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.WaypointView;
import com.garnelia.gallifreyslegacy.api.WorldLocation;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * @deprecated Use {@link TardisFlightApi}.
 */
@Deprecated(forRemoval = true)
public final class FlightService {
    /**
     * Sole instance, shared by every caller; it holds no fields, so sharing it carries no state
     * between calls.
     */
    public static final FlightService INSTANCE = new FlightService();

    /**
     * Private so that INSTANCE is the only object; it does nothing because all work is delegated.
     */
    private FlightService() {
    }

    /**
     * The location is forwarded without checks here; any rejection comes back inside the ApiResult
     * from TardisFlightApi.
     */
    public ApiResult<Void> setDestination(MinecraftServer server, UUID tardisId, WorldLocation location) {
        return TardisFlightApi.setDestination(server, tardisId, location);
    }

    public ApiResult<Void> clearDestination(MinecraftServer server, UUID tardisId) {
        return TardisFlightApi.clearDestination(server, tardisId);
    }

    /**
     * Calls the pilotless TardisFlightApi overload rather than the pilot overload with null, so
     * any difference between those two paths stays with TardisFlightApi.
     */
    public ApiResult<FlightActionResult> beginFlight(MinecraftServer server, UUID tardisId) {
        return TardisFlightApi.beginFlight(server, tardisId);
    }

    /**
     * The pilot may be null, as the annotation allows, and is passed through unchecked.
     */
    public ApiResult<FlightActionResult> beginFlight(MinecraftServer server, UUID tardisId, @Nullable ServerPlayer pilot) {
        return TardisFlightApi.beginFlight(server, tardisId, pilot);
    }

    public ApiResult<FlightActionResult> landNow(MinecraftServer server, UUID tardisId) {
        return TardisFlightApi.landNow(server, tardisId);
    }

    /**
     * Pilotless toggle; like beginFlight, it maps to the matching pilotless overload.
     */
    public ApiResult<FlightActionResult> toggle(MinecraftServer server, UUID tardisId) {
        return TardisFlightApi.toggle(server, tardisId);
    }

    public ApiResult<FlightActionResult> toggle(MinecraftServer server, UUID tardisId, @Nullable ServerPlayer pilot) {
        return TardisFlightApi.toggle(server, tardisId, pilot);
    }

    /**
     * Unlike the other flight requests, this yields an ApiResult of Boolean rather than a
     * FlightActionResult; the player may be null.
     */
    public ApiResult<Boolean> fastReturn(MinecraftServer server, UUID tardisId, @Nullable ServerPlayer player) {
        return TardisFlightApi.fastReturn(server, tardisId, player);
    }

    /**
     * The setting is not range-checked in this wrapper; any limit comes from TardisFlightApi.
     */
    public ApiResult<Void> setThrottle(MinecraftServer server, UUID tardisId, int setting) {
        return TardisFlightApi.setThrottle(server, tardisId, setting);
    }

    public ApiResult<Void> setControlMode(MinecraftServer server, UUID tardisId, ControlMode mode) {
        return TardisFlightApi.setControlMode(server, tardisId, mode);
    }

    public ApiResult<Void> setVortexFlightEnabled(MinecraftServer server, UUID tardisId, boolean enabled) {
        return TardisFlightApi.setVortexFlightEnabled(server, tardisId, enabled);
    }

    public ApiResult<Void> setPhysLock(MinecraftServer server, UUID tardisId, boolean enabled) {
        return TardisFlightApi.setPhysLock(server, tardisId, enabled);
    }

    public ApiResult<Void> setAntiGrav(MinecraftServer server, UUID tardisId, boolean enabled) {
        return TardisFlightApi.setAntiGrav(server, tardisId, enabled);
    }

    public ApiResult<Void> setAdventureMode(MinecraftServer server, UUID tardisId, boolean enabled) {
        return TardisFlightApi.setAdventureMode(server, tardisId, enabled);
    }

    public ApiResult<Void> requestHandbrake(MinecraftServer server, UUID tardisId) {
        return TardisFlightApi.requestHandbrake(server, tardisId);
    }

    public ApiResult<Void> putWaypoint(MinecraftServer server, UUID tardisId, WaypointView waypoint) {
        return TardisFlightApi.putWaypoint(server, tardisId, waypoint);
    }

    public ApiResult<Void> deleteWaypoint(MinecraftServer server, UUID tardisId, String name) {
        return TardisFlightApi.deleteWaypoint(server, tardisId, name);
    }

    /**
     * An empty Optional is returned straight from TardisFlightApi; this wrapper adds no fallback.
     */
    public Optional<FlightDanceView> flightDance(MinecraftServer server, UUID tardisId) {
        return TardisFlightApi.flightDance(server, tardisId);
    }

    public List<String> damagedFlightControls(MinecraftServer server, UUID tardisId) {
        return TardisFlightApi.damagedFlightControls(server, tardisId);
    }

    /**
     * The only call needing no server or TARDIS id; the list comes straight from TardisFlightApi.
     */
    public List<ResourceLocation> flightDanceIds() {
        return TardisFlightApi.flightDanceIds();
    }

    /**
     * Returns a bare double with no ApiResult, so this wrapper cannot report an unknown TARDIS id
     * as an error.
     */
    public double estimateFlightCost(MinecraftServer server, UUID tardisId) {
        return TardisFlightApi.estimateFlightCost(server, tardisId);
    }
}
