/*
 * Drives a placed test ship through server ticks at 20 a second. The first test switches on
 * anti-gravity, life support and the door, then checks the pool's five-second change against the
 * recharge less those three drains. It then nearly drains the pool to see anti-gravity cut and the
 * pilot told why. The second test empties the pool in flight and expects one brownout at once,
 * then one emergency landing after the configured grace, and a grounded ship at the end.
 */
package com.garnelia.gallifreyslegacy.power;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.api.event.TardisBrownoutEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisEmergencyLandEvent;
import com.garnelia.gallifreyslegacy.api.power.PowerState;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Per-second subsystem drains (ArtronSubsystemTicker) and the flight brownout that ends in an emergency landing. */
class ArtronSubsystemDrainTest {
    @TempDir
    Path world;

    @Test
    void activeSubsystemsDrainEachSecondAndADryPoolSwitchesAntiGravOff() throws Exception {
        TestShip ship = TestShip.place(world);
        TardisData data = ship.data;
        ServerPlayer pilot = ship.pilot;
        ship.enter(pilot);

        // Life support starts off: whoever is inside goes hungry.
        ship.host.tick(20);
        assertTrue(pilot.hasEffect(MobEffects.HUNGER));

        assertEquals(1, ship.host.command(pilot, "/tardis controls antigrav on"));
        ship.press("life_support", Click.PRIMARY, pilot);
        ship.press("door", Click.PRIMARY, pilot);
        assertTrue(data.consoleLifeSupport());
        // A fixed starting level lets the five-second change be checked exactly.
        data.artron().setMain(50);
        ship.host.tick(100);
        // Net change per second, counted five times over the 100 ticks; e.g. a recharge of 2
        // against drains of 0.5 each gives 0.5 a second, so 52.5 at the end.
        double perSecond = TardisConfig.ARTRON_VORTEX_RECHARGE_PER_SECOND.get()
                - TardisConfig.ARTRON_ANTIGRAV_DRAIN_PER_SECOND.get()
                - TardisConfig.ARTRON_LIFE_SUPPORT_DRAIN_PER_SECOND.get()
                - TardisConfig.ARTRON_DOORS_DRAIN_PER_SECOND.get();
        assertEquals(50 + 5 * perSecond, data.artron().main(), 1e-6);

        // With the pool nearly empty, the ticker must switch anti-gravity off and tell the pilot
        // within a second.
        data.artron().setMain(0.01);
        ship.host.tick(20);
        assertFalse(data.antiGrav());
        assertTrue(TestShip.heard(pilot, "artron.drained.antigrav"), pilot.received.toString());
    }

    @Test
    void anEmptyPoolInFlightBrownsOutThenLandsWhenTheGraceRunsOut() throws Exception {
        try (TestShip t = TestShip.place(world)) {
            List<TardisBrownoutEvent> brownouts = t.listen(TardisBrownoutEvent.class);
            List<TardisEmergencyLandEvent> landings = t.listen(TardisEmergencyLandEvent.class);
            // orElseThrow fails the test if the saved data holds no ship under this id.
            TardisData data = TardisSavedData.get(t.server.overworld()).get(t.id).orElseThrow();
            assertEquals(1, t.host.command(t.pilot, "/tardis controls travel 10 64 10 minecraft:overworld"));
            assertEquals(1, t.host.command(t.pilot, "/tardis controls flight"));
            // Waits at most 200 ticks for take-off to reach IN_FLIGHT; the assert below catches a
            // ship that never gets there.
            for (int i = 0; i < 200 && data.flightState() != TardisData.FlightState.IN_FLIGHT; i++) t.host.tick();
            assertEquals(TardisData.FlightState.IN_FLIGHT, data.flightState());

            data.artron().setMain(0);
            t.host.tick();
            assertEquals(1, brownouts.size());
            assertEquals(PowerState.BROWNOUT, PowerStateMachine.compute(data));
            assertFalse(PowerStateMachine.canTakeOff(data));

            // One tick past the grace window, so exactly one emergency landing has fired by now.
            t.host.tick(TardisConfig.ARTRON_BROWNOUT_GRACE_TICKS.get() + 1);
            assertEquals(1, landings.size());
            assertNotEquals(TardisData.FlightState.IN_FLIGHT, data.flightState());
            // The landing may take more ticks; up to 400 are allowed for it to finish.
            for (int i = 0; i < 400 && data.isFlying(); i++) t.host.tick();
            assertEquals(TardisData.FlightState.GROUNDED, data.flightState());
        }
    }
}
