/*
 * Checks that ship data written with the world is read back. One test places a ship, changes its
 * lock and hull state, stops the server, starts a new one on the same folder, and compares the
 * loaded data. The other checks that a stored stabilised flight mode survives a save and load even
 * when the configured default differs.
 */
package com.garnelia.gallifreyslegacy.data;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.flight.FlightControlMode;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TARDIS registry is written with the world and read back by the next server. */
class TardisSavedDataTest {
    @TempDir
    Path world;

    @Test
    void aTardisSurvivesAServerRestartWithItsHullState() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        TardisSavedData saved = TardisSavedData.get(host.server.overworld());
        UUID id = data.id();
        // The lock is set by command so the saved value comes from the normal path.
        host.command(owner, "/tardis lock");
        // A dead cabin that has burned out, with shields that were off when power went.
        data.hull().shieldsRestore = false;
        data.hull().cabinLit = true;
        data.hull().health = 123f;
        // Marking the saved data dirty makes the server write it when it stops.
        saved.setDirty();
        host.server.stopServer();

        // The new server reads the same world folder the first one wrote.
        GameHost next = GameHost.start(world);
        TardisData loaded = TardisSavedData.get(next.server.overworld()).get(id).orElseThrow();
        assertEquals(owner.getUUID(), loaded.owner());
        assertEquals(new BlockPos(0, 64, 3), loaded.exteriorPos());
        assertEquals(data.interiorDimension(), loaded.interiorDimension());
        assertTrue(loaded.locked());
        assertEquals(123f, loaded.hull().health);
        assertFalse(loaded.hull().shieldsRestore);
        assertTrue(loaded.hull().cabinLit);
        // The lookup by interior dimension must return the same data as the lookup by id.
        assertEquals(loaded, TardisSavedData.get(next.server.overworld()).byInteriorDimension(loaded.interiorDimension()).orElseThrow());
    }

    @Test
    void aStabilisedShipReloadsStabilisedWhateverTheConfiguredDefault() throws Exception {
        GameHost host = GameHost.start(world);
        TardisData data = TestShip.place(host, host.join("Owner", new BlockPos(0, 64, 0), true));
        data.setFlightControlMode(FlightControlMode.STABILISED);
        // The default changes only after the mode is set, so a stabilised result proves the stored
        // mode wins over the config.
        TardisConfig.DEFAULT_FLIGHT_CONTROL_MODE.set("unstabilised");
        try {
            assertEquals(FlightControlMode.STABILISED, TardisData.load(data.save()).flightControlMode());
        } finally {
            // The default is set back and the server stopped in finally, since the config is
            // shared across tests.
            TardisConfig.DEFAULT_FLIGHT_CONTROL_MODE.set("stabilised");
            host.server.stopServer();
        }
    }
}
