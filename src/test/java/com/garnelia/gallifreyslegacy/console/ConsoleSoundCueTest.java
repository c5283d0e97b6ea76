package com.garnelia.gallifreyslegacy.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.garnelia.gallifreyslegacy.network.console.ConsoleActionPayload;

import java.nio.file.Path;

import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleSoundCueTest {
    @TempDir
    Path world;

    @Test
    void eachControlStateIsACueTheSoundsPanelCanRepick() throws Exception {
        TestShip ship = TestShip.place(world);
        for (String cue : new String[] {"handbrake_on", "throttle_inc", "refueler_use", "flight_dance_fail", "power_up_use"}) {
            NetworkRegistry.handle(new ConsoleActionPayload(ship.data.id(), (byte) ConsolePanel.SOUNDS.ordinal(), "audio_pick", cue + ":mute"), ship.pilot);
            assertEquals("mute", ship.data.audioChoice(cue), cue);
        }
        NetworkRegistry.handle(new ConsoleActionPayload(ship.data.id(), (byte) ConsolePanel.SOUNDS.ordinal(), "audio_pick", "monitor_use:mute"), ship.pilot);
        assertNotEquals("mute", ship.data.audioChoice("monitor_use"), "a control with no console slot has no cue");
    }
}
