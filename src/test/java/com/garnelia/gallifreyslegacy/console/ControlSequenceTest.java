/*
 * Drives the console's control sequences end to end. Some tests press controls in order with or
 * without a player, one tick apart, and check the completion's effect. Others call the named
 * completions directly, set an override by command, fly by hand, and clear a CSR flight event.
 * Each test places a fresh ship in its own temporary world.
 */
package com.garnelia.gallifreyslegacy.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleSequenceActions;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceEngine;
import com.garnelia.gallifreyslegacy.data.TardisData;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControlSequenceTest {
    @TempDir
    Path world;

    @Test
    void refuelSequencePressedWithNoPlayerFillsTheTank() throws Exception {
        TestShip ship = TestShip.place(world);
        double full = ship.data.artron().mainMax();
        ship.data.setArtronEnergy(10);
        // The built-in refuel recipe is refueler, handbrake, refueler. A tick between presses
        // keeps the duplicate-press guard from dropping a repeat.
        for (String control : new String[] {"refueler", "handbrake", "refueler"}) {
            ship.press(control, Click.PRIMARY, null);
            ship.host.tick();
        }
        assertFalse(ControlSequenceEngine.isActive(ship.data));
        assertEquals(full, ship.data.artron().main(), 1e-6);
    }

    @Test
    void aWrongControlStingsAndEndsTheSequence() throws Exception {
        TestShip ship = TestShip.place(world);
        // The console's duplicate-press guard keeps each player's last press and its tick for the
        // whole process, so a press at the tick another test's world ended on would be swallowed.
        ship.host.tick(7);
        ship.press("refueler", Click.PRIMARY, ship.pilot);
        assertTrue(ControlSequenceEngine.isActive(ship.data));
        double before = ship.data.artronEnergy();
        ship.host.tick();
        // Alarms is not the next step of the open refuel sequence, so the sequence ends and the
        // ship loses energy.
        ship.press("alarms", Click.PRIMARY, ship.pilot);
        assertFalse(ControlSequenceEngine.isActive(ship.data));
        assertTrue(ship.data.artronEnergy() < before);
    }

    @Test
    void eachNamedCompletionDoesItsAction() throws Exception {
        TestShip ship = TestShip.place(world);
        MinecraftServer server = ship.host.server;
        TardisData d = ship.data;
        // execute returns true for each known completion name and false for an unknown one.
        assertTrue(ConsoleSequenceActions.execute(server, ship.pilot, d, "power_down"));
        assertFalse(d.consolePowerOn());
        assertTrue(ConsoleSequenceActions.execute(server, ship.pilot, d, "power_up"));
        assertTrue(d.consolePowerOn());
        d.setArtronEnergy(10);
        assertTrue(ConsoleSequenceActions.execute(server, ship.pilot, d, "refuel"));
        assertEquals(d.artron().mainMax(), d.artron().main(), 1e-6);
        assertFalse(ConsoleSequenceActions.execute(server, ship.pilot, d, "no_such_action"));

        // Take-off needs a destination, so one is set first.
        d.setDestination(server.overworld().dimension(), new BlockPos(12, 64, 12));
        assertTrue(ConsoleSequenceActions.execute(server, ship.pilot, d, "takeoff"));
        assertTrue(d.isFlying());
        // The tick counts give each flight phase time to finish before the next action is tried.
        ship.host.tick(200);
        assertTrue(ConsoleSequenceActions.execute(server, ship.pilot, d, "land"));
        ship.host.tick(400);
        assertFalse(d.isFlying());
        assertTrue(ConsoleSequenceActions.execute(server, ship.pilot, d, "fast_return"));
        ship.host.tick(60);
        assertTrue(d.isFlying());
        ship.host.tick(200);
        assertTrue(ConsoleSequenceActions.execute(server, ship.pilot, d, "emergency"));
        ship.host.tick(400);
        assertFalse(d.isFlying());
        // The emergency landing ends with the shell at z 3, the same z as TestShip.SHELL where the
        // ship was placed.
        assertEquals(3, d.exteriorPos().getZ());
    }

    @Test
    void aSequenceOverrideNamingTheRandomiserKeepsTheRandomiser() throws Exception {
        TestShip ship = TestShip.place(world);
        // A command result of 1 means it succeeded. The stored override is the list of parsed
        // control ids.
        assertEquals(1, ship.host.command(ship.pilot, "/tardis controls sequence set gallifreys_legacy:random_demat randomiser"));
        assertEquals(List.of(ConsoleControlId.RANDOMISER), ship.data.consoleSequenceOverride("gallifreys_legacy:random_demat"));
    }

    /** Presses each "control:P" (right) or "control:S" (left) with no player, a tick apart. */
    private static void play(TestShip ship, String... presses) {
        // "P" maps to PRIMARY and any other suffix to SECONDARY. A string without a colon fails at
        // p[1].
        for (String press : presses) {
            String[] p = press.split(":");
            ship.press(p[0], p[1].equals("P") ? Click.PRIMARY : Click.SECONDARY, null);
            ship.host.tick();
        }
    }

    private static void tickUntilGrounded(TestShip ship) {
        // Waits at most 60 steps of 20 ticks, which is 1200 ticks, and stops as soon as the ship
        // is grounded.
        for (int i = 0; i < 60 && ship.data.isFlying(); i++) ship.host.tick(20);
    }

    @Test
    void aFlightPlayedByHandTakesOffWithProgrammedDematAndLandsWithMaterialise() throws Exception {
        TestShip ship = TestShip.place(world);
        // Without vortex flight no (randomly chosen) flight dance stands between take-off and the landing offer.
        assertEquals(1, ship.host.command(ship.pilot, "/tardis controls vortex off"));
        ship.data.setDestination(ship.host.server.overworld().dimension(), new BlockPos(10, 64, 10));
        // The demat sequence is played in this order. Some steps are left-clicks, and the final
        // handbrake press launches the flight.
        play(ship, "navcom:P", "lock:P", "helmic:P", "throttle:P", "demat_circuit:P", "locking_down:S", "handbrake:S");
        assertTrue(ship.data.isFlying());
        // Waits up to 600 ticks for the landing sequence to be offered.
        for (int i = 0; i < 600 && !ship.data.landingSequenceOffered(); i++) ship.host.tick();
        play(ship, "materialise:P", "helmic:P", "demat_circuit:P", "handbrake:P");
        assertEquals(TardisData.FlightState.LANDING, ship.data.flightState());
        tickUntilGrounded(ship);
        // A hand-flown landing must put the shell somewhere other than the spot where it was
        // placed.
        assertNotEquals(new BlockPos(0, 64, 3), ship.data.exteriorPos());
    }

    @Test
    void theEmergencySequenceBringsAFlightDown() throws Exception {
        TestShip ship = TestShip.place(world);
        ship.host.command(ship.pilot, "/tardis controls travel 20 64 20 minecraft:overworld");
        ship.host.command(ship.pilot, "/tardis controls flight");
        ship.host.tick(100);
        // Emergency and handbrake are played about 100 ticks into the flight.
        play(ship, "emergency:P", "handbrake:P");
        assertTrue(ship.data.pendingHandbrake(), "the landing is under way before the landing window");
    }

    @Test
    void thePowerDownSequenceDarkensTheConsole() throws Exception {
        TestShip ship = TestShip.place(world);
        // The power-down recipe begins and ends on master power, each time with a left-click.
        play(ship, "master_power:S", "handbrake:P", "demat_circuit:S", "locking_down:P", "translator:S", "master_power:S");
        assertFalse(ship.data.consolePowerOn());
    }

    @Test
    void anUnstabilisedFlightRaisesACsrEventThatTheRightControlClears() throws Exception {
        TestShip ship = TestShip.place(world);
        // The config value is shared by the whole process, so the finally block turns it off
        // again.
        TardisConfig.CONSOLE_FLIGHT_EVENTS.set(true);
        try {
            ship.host.command(ship.pilot, "/tardis controls vortex off");
            ship.host.command(ship.pilot, "/tardis controls flight mode unstabilised");
            ship.host.command(ship.pilot, "/tardis controls travel 20 64 20 minecraft:overworld");
            ship.host.command(ship.pilot, "/tardis controls flight");
            // Waits up to 600 ticks for the unstabilised flight to name a control in a CSR event.
            for (int i = 0; i < 600 && ship.data.consoleCsrControl().isEmpty(); i++) ship.host.tick();
            String csr = ship.data.consoleCsrControl();
            assertFalse(csr.isEmpty());
            // The pilot starts outside the ship, so the pilot is moved beside the console before
            // pressing.
            ship.enter(ship.pilot);
            ship.press(csr, Click.PRIMARY, ship.pilot);
            assertTrue(ship.data.consoleCsrControl().isEmpty());
            assertTrue(TestShip.heard(ship.pilot, "console.csr.cleared"));
        } finally {
            TardisConfig.CONSOLE_FLIGHT_EVENTS.set(false);
        }
    }
}
