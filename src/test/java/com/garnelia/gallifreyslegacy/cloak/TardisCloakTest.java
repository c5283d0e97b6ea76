package com.garnelia.gallifreyslegacy.cloak;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cloak: engaged from the console, it darkens the shell, drains each second, follows the power and drops when the pool runs dry. */
class TardisCloakTest {
    @TempDir
    Path world;

    @Test
    void theCloakHidesTheShellDrainsFollowsPowerAndFailsWhenDry() throws Exception {
        TestShip ship = TestShip.place(world);
        TardisData data = ship.data;
        ship.enter(ship.pilot);
        ServerLevel overworld = ship.host.server.overworld();
        TardisExteriorBlockEntity shell = (TardisExteriorBlockEntity) overworld.getBlockEntity(data.exteriorPos());

        assertTrue(overworld.getBlockState(data.exteriorPos()).getLightEmission(overworld, data.exteriorPos()) > 0);
        ship.press("cloak", Click.PRIMARY, ship.pilot);
        assertTrue(data.consoleCloak());
        assertTrue(shell.cloaked());
        assertEquals(0, overworld.getBlockState(data.exteriorPos()).getLightEmission(overworld, data.exteriorPos()));

        // Five seconds: five cloak drains against five vortex trickles.
        data.artron().setMain(50);
        ship.host.tick(100);
        double perSecond = TardisConfig.ARTRON_VORTEX_RECHARGE_PER_SECOND.get() - TardisConfig.ARTRON_CLOAK_DRAIN_PER_SECOND.get();
        assertEquals(50 + 5 * perSecond, data.artron().main(), 1e-6);

        // Power off drops the cloak, which cannot be toggled until power returns; then it comes back.
        data.setConsolePowerOn(false);
        ship.host.tick();
        assertFalse(data.consoleCloak());
        assertFalse(shell.cloaked());
        assertFalse(TardisCloak.toggle(ship.host.server, ship.pilot, data));
        assertTrue(TestShip.heard(ship.pilot, "console.control.cloak.fail"));
        data.setConsolePowerOn(true);
        ship.host.tick();
        assertTrue(data.consoleCloak());

        // A pool that cannot pay a second of cloak switches it off and tells the crew.
        data.artron().setMain(0.01);
        ship.host.tick(20);
        assertFalse(data.consoleCloak());
        assertTrue(TestShip.heard(ship.pilot, "artron.drained.cloak"), ship.pilot.received.toString());
    }
}
