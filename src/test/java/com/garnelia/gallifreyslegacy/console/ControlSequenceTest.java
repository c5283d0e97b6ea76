package com.garnelia.gallifreyslegacy.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleSequenceActions;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceEngine;
import com.garnelia.gallifreyslegacy.data.TardisData;

import java.nio.file.Path;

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
        ship.press("alarms", Click.PRIMARY, ship.pilot);
        assertFalse(ControlSequenceEngine.isActive(ship.data));
        assertTrue(ship.data.artronEnergy() < before);
    }

    @Test
    void eachNamedCompletionDoesItsAction() throws Exception {
        TestShip ship = TestShip.place(world);
        MinecraftServer server = ship.host.server;
        TardisData d = ship.data;
        assertTrue(ConsoleSequenceActions.execute(server, ship.pilot, d, "power_down"));
        assertFalse(d.consolePowerOn());
        assertTrue(ConsoleSequenceActions.execute(server, ship.pilot, d, "power_up"));
        assertTrue(d.consolePowerOn());
        d.setArtronEnergy(10);
        assertTrue(ConsoleSequenceActions.execute(server, ship.pilot, d, "refuel"));
        assertEquals(d.artron().mainMax(), d.artron().main(), 1e-6);
        assertFalse(ConsoleSequenceActions.execute(server, ship.pilot, d, "no_such_action"));

        d.setDestination(server.overworld().dimension(), new BlockPos(12, 64, 12));
        assertTrue(ConsoleSequenceActions.execute(server, ship.pilot, d, "takeoff"));
        assertTrue(d.isFlying());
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
        assertEquals(3, d.exteriorPos().getZ());
    }
}
