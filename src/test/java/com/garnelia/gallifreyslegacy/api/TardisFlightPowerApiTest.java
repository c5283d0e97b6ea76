/*
 * Covers the flight and power facades on the ship PlacedShipTest provides: stored destination and
 * throttle, waypoints with their events, artron pools and power states, capacity upgrades and the
 * flight dance that comes up during a flight. Results are read back through handle(), which
 * fetches the ship again each time. Flight tests share takeOff, then tick the server in bounded
 * loops until the awaited dance event appears.
 */
package com.garnelia.gallifreyslegacy.api;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.api.event.TardisArtronCapacityEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisFlightDanceEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisPowerStateChangeEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisWaypointEvent;
import com.garnelia.gallifreyslegacy.api.flight.FlightPhase;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.power.ArtronPool;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;
import com.garnelia.gallifreyslegacy.api.power.PowerState;
import com.garnelia.gallifreyslegacy.api.power.TardisPowerApi;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class TardisFlightPowerApiTest extends PlacedShipTest {
    /**
     * Looks the ship up again on each call and throws if it is no longer there.
     */
    private TardisHandle handle() {
        return TardisApi.getTardis(t.server, t.id).orElseThrow();
    }

    @Test
    void destinationAndThrottleAreStoredThrottleClamped() {
        BlockPos to = new BlockPos(20, 64, -10);
        assertTrue(TardisFlightApi.setDestination(t.server, t.id, WorldLocation.of(Level.OVERWORLD, to)).isOk());
        assertEquals(to, handle().destination().pos());
        // Throttle is held to 1 through 4: 9 is stored as 4 and 0 as 1.
        assertTrue(TardisFlightApi.setThrottle(t.server, t.id, 9).isOk());
        assertEquals(4, handle().spaceTimeThrottle());
        assertTrue(TardisFlightApi.setThrottle(t.server, t.id, 0).isOk());
        assertEquals(1, handle().spaceTimeThrottle());
        // Clearing leaves no destination at all, so destination() returns null.
        assertTrue(TardisFlightApi.clearDestination(t.server, t.id).isOk());
        assertNull(handle().destination());
    }

    @Test
    void waypointsPutAndDeleteWithEventsAndPreCancelStopsThem() {
        List<TardisWaypointEvent.Post> posts = t.listen(TardisWaypointEvent.Post.class);
        WaypointView home = new WaypointView("home", Level.OVERWORLD, new BlockPos(5, 64, 5), 0, false, 0, 0);
        assertTrue(TardisFlightApi.putWaypoint(t.server, t.id, home).isOk());
        assertEquals(List.of("home"), handle().waypoints().stream().map(WaypointView::name).toList());
        assertEquals(TardisWaypointEvent.Kind.PUT, posts.get(0).getKind());
        assertTrue(TardisFlightApi.deleteWaypoint(t.server, t.id, "home").isOk());
        assertEquals(TardisWaypointEvent.Kind.DELETE, posts.get(1).getKind());
        assertEquals("home", posts.get(1).getName());
        assertTrue(handle().waypoints().isEmpty());
        // Deleting a name that is already gone is not ok and posts nothing, since posts stays at
        // two.
        assertFalse(TardisFlightApi.deleteWaypoint(t.server, t.id, "home").isOk());

        List<TardisWaypointEvent.Pre> vetoed = t.listen(TardisWaypointEvent.Pre.class, true);
        // A vetoed put leaves the list empty and adds no Post.
        assertTrue(TardisFlightApi.putWaypoint(t.server, t.id, home).isCancelled());
        assertEquals(1, vetoed.size());
        assertTrue(handle().waypoints().isEmpty());
        assertEquals(2, posts.size());
    }

    @Test
    void poolsFillDrawAndPostPowerStateChanges() {
        List<TardisPowerStateChangeEvent> changes = t.listen(TardisPowerStateChangeEvent.class);
        assertTrue(TardisPowerApi.fillAll(t.server, t.id).isOk());
        assertEquals(TardisPowerApi.getPoolMax(t.server, t.id, ArtronPool.MAIN), TardisPowerApi.getPool(t.server, t.id, ArtronPool.MAIN));
        assertEquals(PowerState.NOMINAL, TardisPowerApi.getState(t.server, t.id));
        double flyable = TardisPowerApi.availableFlyable(t.server, t.id);
        // A draw above what is flyable is refused and takes nothing, since the next draw still
        // leaves exactly 0.5.
        assertFalse(TardisPowerApi.tryDraw(t.server, t.id, ArtronSubsystem.AUX, flyable + 1000).orElse(true));
        assertTrue(TardisPowerApi.tryDraw(t.server, t.id, ArtronSubsystem.AUX, flyable - 0.5).orElse(false));
        assertEquals(0.5, TardisPowerApi.availableFlyable(t.server, t.id), 1e-6);
        // The last power-state change is the drop from NOMINAL to CRITICAL caused by leaving only
        // 0.5.
        TardisPowerStateChangeEvent last = changes.get(changes.size() - 1);
        assertEquals(PowerState.NOMINAL, last.getBefore());
        assertEquals(PowerState.CRITICAL, last.getAfter());
        assertEquals(PowerState.CRITICAL, handle().powerState());
    }

    @Test
    void capacityUpgradeRaisesTheMainPoolMax() {
        double max = TardisPowerApi.getPoolMax(t.server, t.id, ArtronPool.MAIN);
        // orElse(false) makes a missing value fail the assertion just like a false one.
        assertTrue(TardisPowerApi.upgradeCapacity(t.server, t.id).orElse(false));
        assertTrue(TardisPowerApi.getPoolMax(t.server, t.id, ArtronPool.MAIN) > max);
    }

    @Test
    void aCancelledCapacityPurchaseGivesTheCostBack() {
        assertTrue(TardisPowerApi.fillAll(t.server, t.id).isOk());
        double flyable = TardisPowerApi.availableFlyable(t.server, t.id);
        // Vetoing the purchase's Pre must hand the cost back, so flyable power stays as it was
        // within 1e-6.
        t.listen(TardisArtronCapacityEvent.Pre.class, true);
        assertTrue(TardisPowerApi.purchaseCapacityUpgrade(t.server, t.id).isCancelled());
        assertEquals(flyable, TardisPowerApi.availableFlyable(t.server, t.id), 1e-6);
    }

    /**
     * Fills every pool, sets a destination at (20, 64, 20) and begins flight; the phase is
     * TAKING_OFF right after the call.
     */
    private void takeOff() {
        TardisPowerApi.fillAll(t.server, t.id);
        TardisFlightApi.setDestination(t.server, t.id, WorldLocation.of(Level.OVERWORLD, new BlockPos(20, 64, 20)));
        assertTrue(TardisFlightApi.beginFlight(t.server, t.id).isOk());
        assertEquals(FlightPhase.TAKING_OFF, handle().flightPhase());
    }

    @Test
    void flightDanceStartsInFlightAndAMissedStepDamagesItsControl() {
        List<TardisFlightDanceEvent.Start> start = t.listen(TardisFlightDanceEvent.Start.class);
        List<TardisFlightDanceEvent.Started> started = t.listen(TardisFlightDanceEvent.Started.class);
        List<TardisFlightDanceEvent.Damaged> damaged = t.listen(TardisFlightDanceEvent.Damaged.class);
        takeOff();
        // Up to 400 ticks for the dance to start; the loop stops at the first Started.
        for (int i = 0; i < 400 && started.isEmpty(); i++) t.host.tick();
        assertEquals(1, start.size());
        assertEquals(1, started.size());
        assertTrue(handle().flightDance().isPresent());
        // Nobody presses the console, so up to 1000 ticks pass until a step is missed; the damaged
        // control is then listed on the ship.
        for (int i = 0; i < 1000 && damaged.isEmpty(); i++) t.host.tick();
        assertFalse(damaged.isEmpty());
        assertTrue(handle().damagedFlightControls().contains(damaged.get(0).getControl()));
    }

    @Test
    void cancelledDanceStartPlaysNoDance() {
        List<TardisFlightDanceEvent.Start> vetoed = t.listen(TardisFlightDanceEvent.Start.class, true);
        List<TardisFlightDanceEvent.Started> started = t.listen(TardisFlightDanceEvent.Started.class);
        takeOff();
        // The loop waits for the vetoed Start; one more tick shows nothing followed it.
        for (int i = 0; i < 400 && vetoed.isEmpty(); i++) t.host.tick();
        assertEquals(1, vetoed.size());
        t.host.tick();
        assertTrue(started.isEmpty());
        assertTrue(handle().flightDance().isEmpty());
    }
}
