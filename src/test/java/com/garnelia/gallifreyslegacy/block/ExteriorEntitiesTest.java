package com.garnelia.gallifreyslegacy.block;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightInputPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightTogglePayload;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The piloted exterior: flown up on the stick, then dropped back to a falling shell that lands as a block again. */
class ExteriorEntitiesTest {
    @TempDir
    Path world;

    @Test
    void aPilotedShellClimbsOnTheStickAndFallsBackToAGroundedBlockWhenReleased() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        ship.aimScanner(pilot);
        NetworkRegistry.handle(RealWorldFlightTogglePayload.INSTANCE, pilot);
        TardisPilotedExteriorEntity shell = RealWorldFlight.find(ship.host.server, ship.data.id());
        assertNotNull(shell);
        assertFalse(ship.host.server.overworld().getBlockState(ship.data.exteriorPos()).is(ModBlocks.TARDIS_EXTERIOR.get()));

        double startY = shell.getY();
        // The client sends the held stick (16 = up) every tick; the entity drops input older than a tick.
        for (int i = 0; i < 40; i++) {
            NetworkRegistry.handle(new RealWorldFlightInputPayload(16), pilot);
            ship.host.tick();
        }
        assertTrue(shell.getY() > startY + 1, "climbed from " + startY + " to " + shell.getY());

        // A flight lamp left in the landing cell is light in the air, not ground: the shell lands through it.
        ship.host.server.overworld().setBlock(ship.data.exteriorPos(), ModBlocks.TARDIS_FLIGHT_LAMP.get().defaultBlockState(), 3);
        NetworkRegistry.handle(RealWorldFlightTogglePayload.INSTANCE, pilot);
        for (int i = 0; i < 400 && ship.data.exteriorPos().getY() != 64; i++) ship.host.tick();
        assertNull(RealWorldFlight.find(ship.host.server, ship.data.id()));
        assertEquals(64, ship.data.exteriorPos().getY());
        assertTrue(ship.host.server.overworld().getBlockState(ship.data.exteriorPos()).is(ModBlocks.TARDIS_EXTERIOR.get()));
    }
}
