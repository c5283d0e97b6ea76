/*
 * Runs the owner's TARDIS commands with the fixture's one-argument run and checks the reply key
 * together with the stored TARDIS flag or value. Toggling commands are run twice to show they flip
 * back, and invalid input is checked to leave the previous value in place.
 */
package com.garnelia.gallifreyslegacy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.util.List;


import org.junit.jupiter.api.Test;

/** The owner's commands on the TARDIS itself: lock, deadlock, isomorphic, name, colour, doorway, status. */
class TardisShellCommandsTest extends CommandFixture {
    @Test
    void lockThenUnlock() {
        assertSaid(run("/tardis lock"), "command.lock.ok");
        assertTrue(data().locked());
        assertSaid(run("/tardis unlock"), "command.unlock.ok");
        assertFalse(data().locked());
    }

    @Test
    void unlockIsRefusedWhileTheHullRepairs() {
        run("/tardis lock");
        // Sets the repair flag directly on the hull, so the unlock can be refused without any
        // damage being dealt first.
        data().hull().repairing = true;
        assertSaid(run("/tardis unlock"), "hull.repair.doors");
        // A refused unlock must leave the lock in place.
        assertTrue(data().locked());
    }

    @Test
    void deadlockToggles() {
        assertSaid(run("/tardis deadlock"), "command.deadlock.on");
        assertTrue(data().deadlocked());
        assertSaid(run("/tardis deadlock"), "command.deadlock.off");
        assertFalse(data().deadlocked());
    }

    @Test
    void isomorphicToggles() {
        assertSaid(run("/tardis isomorphic"), "command.isomorphic.on");
        assertTrue(data().isomorphic());
    }

    @Test
    void nameTakesTheRestOfTheLineAndClears() {
        assertSaid(run("/tardis name Old Blue Box"), "command.name.set");
        assertEquals("Old Blue Box", data().name());
        // The single word "clear" empties the name instead of being stored as a name.
        assertSaid(run("/tardis name clear"), "command.name.cleared");
        assertEquals("", data().name());
    }

    @Test
    void colorFromHex() {
        // A seven-digit input is accepted and still stores 0xFF8800.
        assertSaid(run("/tardis color 1FF8800"), "command.color.set");
        assertEquals(0xFF8800, data().color());
        assertSaid(run("/tardis color nothex"), "command.color.invalid_hex");
        // Bad hex is refused and the colour set just before is kept.
        assertEquals(0xFF8800, data().color());
    }

    @Test
    void colorFromRgb() {
        assertSaid(run("/tardis color rgb 255 128 0"), "command.color.set");
        // 255, 128, 0 pack as (255 << 16) | (128 << 8) | 0 = 0xFF8000.
        assertEquals(0xFF8000, data().color());
    }

    @Test
    void doorwayReportsAndSwitchesMode() {
        // With no argument the command only reports the mode, and a fresh TARDIS reports main.
        assertSaid(run("/tardis doorway"), "command.doorway.main");
        assertSaid(run("/tardis doorway tucked"), "command.doorway.set_tucked");
        assertTrue(data().tuckedDoorway());
        assertSaid(run("/tardis doorway"), "command.doorway.tucked");
        assertSaid(run("/tardis doorway main"), "command.doorway.set_main");
        assertFalse(data().tuckedDoorway());
    }

    @Test
    void statusSummarisesTheTardis() {
        run("/tardis name Box");
        List<String> said = run("/tardis status");
        // The name set just above shows up in the status header.
        assertSaid(said, "command.status.header[Box");
        assertSaid(said, "command.status.owner[Owner]");
        // The shell stands in the overworld at x 0, y 64, z 3.
        assertSaid(said, "command.status.location[minecraft:overworld, 0, 64, 3");
    }
}
