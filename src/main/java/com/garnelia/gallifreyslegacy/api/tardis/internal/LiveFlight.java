/*
 * Exposes one ship's flight controls and state. Throttle, vortex, limbo and pending handbrake are
 * read straight from the ship's TardisData, and the other states from its handle. Travel time and
 * cost are computed on demand by the flight manager and flight API. Every change runs inside
 * SessionGate.calling with the caller's source and calls TardisFlightApi with the ship's server
 * and id; only begin and fastReturn also pass the actor resolved from the source.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.api.WaypointView;
import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.flight.ControlMode;
import com.garnelia.gallifreyslegacy.api.flight.FlightActionResult;
import com.garnelia.gallifreyslegacy.api.flight.FlightDanceView;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

final class LiveFlight implements Tardis.Flight {

    private final LiveTardis ship;

    LiveFlight(LiveTardis ship) {
        this.ship = ship;
    }

    @Override
    @Nullable
    public WorldLocation destination() {
        // Marked nullable, so callers must handle a ship for which the handle reports no
        // destination.
        return ship.handle().destination();
    }

    @Override
    public Outcome<java.lang.Void> setDestination(WorldLocation location, ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.setDestination(ship.server, ship.id(), location)));
    }

    @Override
    public Outcome<java.lang.Void> clearDestination(ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.clearDestination(ship.server, ship.id())));
    }

    @Override
    public int throttle() {
        return ship.data.spaceTimeThrottle();
    }

    @Override
    public Outcome<java.lang.Void> setThrottle(int setting, ActionSource source) {
        // The setting is forwarded as given; this class does no range check.
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.setThrottle(ship.server, ship.id(), setting)));
    }

    @Override
    public ControlMode controlMode() {
        return ship.handle().controlMode();
    }

    @Override
    public Outcome<java.lang.Void> setControlMode(ControlMode mode, ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.setControlMode(ship.server, ship.id(), mode)));
    }

    @Override
    public boolean vortex() {
        return ship.data.vortexFlightEnabled();
    }

    @Override
    public Outcome<java.lang.Void> setVortex(boolean enabled, ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.setVortexFlightEnabled(ship.server, ship.id(), enabled)));
    }

    /**
     * Read from the data's vortexLimbo flag; this class offers no setter for it.
     */
    @Override
    public boolean limbo() {
        return ship.data.vortexLimbo();
    }

    @Override
    public boolean pendingHandbrake() {
        return ship.data.pendingHandbrake();
    }

    @Override
    public Outcome<java.lang.Void> requestHandbrake(ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.requestHandbrake(ship.server, ship.id())));
    }

    @Override
    public Outcome<FlightActionResult> begin(ActionSource source) {
        // Takeoff and landing results go through Outcomes.flight, so the outcome carries a
        // FlightActionResult, while the other changes here use Outcomes.from.
        return SessionGate.calling(source,
                () -> Outcomes.flight(TardisFlightApi.beginFlight(ship.server, ship.id(), ship.actor(source))));
    }

    @Override
    public Outcome<FlightActionResult> land(ActionSource source) {
        // Landing passes no actor, unlike begin.
        return SessionGate.calling(source, () -> Outcomes.flight(TardisFlightApi.landNow(ship.server, ship.id())));
    }

    @Override
    public Outcome<Boolean> fastReturn(ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.fastReturn(ship.server, ship.id(), ship.actor(source))));
    }

    @Override
    public double cost() {
        // An estimate from the flight API, computed on each call and not cached here.
        return TardisFlightApi.estimateFlightCost(ship.server, ship.id());
    }

    @Override
    public int duration() {
        // Travel time in ticks, computed by the flight manager from the ship's data on each call.
        return TardisFlightManager.travelTicks(ship.data);
    }

    @Override
    public Optional<FlightDanceView> dance() {
        return ship.handle().flightDance();
    }

    @Override
    public List<String> damagedControls() {
        return ship.handle().damagedFlightControls();
    }

    @Override
    public Outcome<java.lang.Void> putWaypoint(WaypointView waypoint, ActionSource source) {
        // Waypoints are stored from a full view but deleted by name alone.
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.putWaypoint(ship.server, ship.id(), waypoint)));
    }

    @Override
    public Outcome<java.lang.Void> deleteWaypoint(String name, ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.deleteWaypoint(ship.server, ship.id(), name)));
    }

    /**
     * These three toggles are written through the flight API but read back from the handle by the
     * getters below.
     */
    @Override
    public Outcome<java.lang.Void> setPhysLock(boolean enabled, ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.setPhysLock(ship.server, ship.id(), enabled)));
    }

    @Override
    public Outcome<java.lang.Void> setAntiGrav(boolean enabled, ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.setAntiGrav(ship.server, ship.id(), enabled)));
    }

    @Override
    public Outcome<java.lang.Void> setAdventureMode(boolean enabled, ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisFlightApi.setAdventureMode(ship.server, ship.id(), enabled)));
    }

    @Override
    public boolean physLock() {
        return ship.handle().physLock();
    }

    @Override
    public boolean antiGrav() {
        return ship.handle().antiGrav();
    }

    @Override
    public boolean adventureMode() {
        return ship.handle().adventureMode();
    }
}
