package com.garnelia.gallifreyslegacy.network.flight;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RealWorldFlightInputTest {
    @TempDir
    Path world;

    @Test
    void theStickLiftsTheShellAndTheSpinKeyCyclesItsMode() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        ship.enter(pilot);
        ship.press("scanner", Click.PRIMARY, pilot);
        ship.host.tick();
        ship.press("aim", Click.PRIMARY, pilot);
        NetworkRegistry.handle(RealWorldFlightTogglePayload.INSTANCE, pilot);
        ship.host.tick(10);
        TardisPilotedExteriorEntity shell = RealWorldFlight.find(ship.host.server, ship.data.id());
        assertNotNull(shell);

        double before = shell.getY();
        for (int i = 0; i < 10; i++) {
            NetworkRegistry.handle(new RealWorldFlightInputPayload(0x10), pilot); // space: climb
            ship.host.tick();
        }
        assertTrue(shell.getY() > before + 0.5, "climbed from " + before + " to " + shell.getY());

        int spin = ship.data.flightSpinMode();
        NetworkRegistry.handle(new RealWorldFlightActionPayload(RealWorldFlight.ACTION_SPIN), pilot);
        assertNotEquals(spin, ship.data.flightSpinMode());
    }
}
