/*
 * Checks two ways the console's key sequences can be changed from outside the code. First, a
 * datapack recipe replaces the built-in refuel sequence while the pack is loaded, and the built-in
 * comes back once the content is reloaded without the pack. Second, an unfinished sequence expires
 * after the tick count written in the server config file. Both tests place a ship with TestShip
 * and press controls through the public console API.
 */
package com.garnelia.gallifreyslegacy.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceEngine;
import com.garnelia.gallifreyslegacy.content.TardisContentLoaderTest;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControlSequenceDatapackTest {
    @TempDir
    Path world;
    @TempDir
    Path pack;

    @Test
    void aDatapackRecipeReplacesTheBuiltInUntilThePackIsGone() throws Exception {
        TestShip ship = TestShip.place(world);
        Path json = pack.resolve("data/gallifreys_legacy/tardis_console_sequences/refuel.json");
        Files.createDirectories(json.getParent());
        // The overlay starts and completes on the same refueler press, so a single press runs the
        // "refuel" completion at once.
        Files.writeString(json, "{\"starters\": [\"refueler\"], \"steps\": [\"refueler\"], \"complete\": \"refuel\"}");
        try {
            TardisContentLoaderTest.reload(ship.host, pack);
            ship.data.setArtronEnergy(10);
            ship.press("refueler", Click.PRIMARY, ship.pilot);
            assertEquals(ship.data.artron().mainMax(), ship.data.artron().main(), 1e-6, "one press is the whole overlay recipe");
        } finally {
            // Reloading without the extra pack sits in the finally block so the overlay recipe
            // cannot leak into later tests, even when the assertion fails.
            TardisContentLoaderTest.reload(ship.host);
        }
        // Moving one tick on keeps the next press off the tick of the last one, which the
        // console's duplicate-press guard would swallow.
        ship.host.tick();
        ship.data.setArtronEnergy(10);
        ship.press("refueler", Click.PRIMARY, ship.pilot);
        // With the built-in recipe back, the first refueler press only opens the sequence, so the
        // energy set just above stays at 10.
        assertTrue(ControlSequenceEngine.isActive(ship.data), "the built-in recipe waits for the handbrake again");
        assertEquals(10, ship.data.artron().main(), 1e-6);
    }

    @Test
    void anUnfinishedSequenceExpiresAfterTheTicksOfTheServerConfigFile() throws Exception {
        GameHost.loadMod();
        Path file = GameHost.CONFIG_FOLDER.resolve("gallifreys_legacy-server.toml");
        String config = Files.readString(file);
        try {
            // Sets the timeout to 200 ticks. The sequence is still open after 195 ticks and gone
            // after 205 in total.
            Files.writeString(file, config.replaceAll("consoleSequenceTimeoutTicks = \\d+", "consoleSequenceTimeoutTicks = 200"));
            TestShip ship = TestShip.place(world);
            ship.press("refueler", Click.PRIMARY, ship.pilot);
            assertTrue(ControlSequenceEngine.isActive(ship.data));
            ship.host.tick(195);
            assertTrue(ControlSequenceEngine.isActive(ship.data));
            ship.host.tick(10);
            assertFalse(ControlSequenceEngine.isActive(ship.data));
        } finally {
            // The original file text is written back so later tests read the unchanged config.
            Files.writeString(file, config);
        }
    }
}
