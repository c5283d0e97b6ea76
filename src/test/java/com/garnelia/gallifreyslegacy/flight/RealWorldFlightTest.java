/*
 * Tests piloted flight by feeding the server the same payloads a client sends: a toggle engages or
 * disengages flight, input masks steer, and action payloads change ship settings. Engaging swaps
 * the parked exterior block for a piloted entity found by ship id, and disengaging parks it back
 * as an exterior block. A shared helper engages and climbs, and each test then checks actions and
 * where the ship parks.
 */
package com.garnelia.gallifreyslegacy.flight;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightActionPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightInputPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightTogglePayload;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Piloted flight in the real world, driven by the client's payloads as the aiming pilot sends them. */
class RealWorldFlightTest {
    @TempDir
    Path world;

    /** The pilot aims through the scanner and engages real-world flight, then holds UP for a second. */
    private static TardisPilotedExteriorEntity engageAndClimb(TestShip ship) {
        ServerPlayer pilot = ship.pilot;
        // Aiming through the scanner comes first; the toggle right after it engages flight for
        // this pilot.
        ship.aimScanner(pilot);
        NetworkRegistry.handle(RealWorldFlightTogglePayload.INSTANCE, pilot);
        TardisPilotedExteriorEntity shell = RealWorldFlight.find(ship.host.server, ship.data.id());
        assertNotNull(shell);
        // (0, 64, 3) is checked as the spot of the parked exterior block, and it must be air once
        // the shell entity exists.
        assertTrue(ship.host.server.overworld().getBlockState(new BlockPos(0, 64, 3)).isAir(), "the parked block left");

        double y0 = shell.getY();
        // 20 ticks, one second of game time. The UP mask is resent before every tick so it never
        // goes stale.
        for (int i = 0; i < 20; i++) {
            // The client sends the held keys every tick; a mask older than a tick counts as released.
            NetworkRegistry.handle(new RealWorldFlightInputPayload(RealWorldFlight.UP), pilot);
            ship.host.tick();
        }
        // The shell must climb by more than one block.
        assertTrue(shell.getY() > y0 + 1, "climbed from " + y0 + " to " + shell.getY());
        // A zero mask releases all keys before the shell is handed to the caller.
        NetworkRegistry.handle(new RealWorldFlightInputPayload(0), pilot);
        return shell;
    }

    @Test
    void stickLiftsTheShellActionsSpinAndHoverAndDisengagingParksItWhereItHovers() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        TardisPilotedExteriorEntity shell = engageAndClimb(ship);

        // Read first, so the assert can check that the spin action changed the mode, whatever its
        // value was.
        int spin = ship.data.flightSpinMode();
        NetworkRegistry.handle(new RealWorldFlightActionPayload(RealWorldFlight.ACTION_SPIN), pilot);
        assertNotEquals(spin, ship.data.flightSpinMode());
        NetworkRegistry.handle(new RealWorldFlightActionPayload(RealWorldFlight.ACTION_ANTIGRAV), pilot);
        assertTrue(ship.data.antiGrav());

        // After 10 ticks the hover position is kept for the failure message. Disengaging then gets
        // 40 ticks to park the shell.
        ship.host.tick(10);
        BlockPos hover = shell.blockPosition();
        NetworkRegistry.handle(RealWorldFlightTogglePayload.INSTANCE, pilot);
        ship.host.tick(40);
        assertNull(RealWorldFlight.find(ship.host.server, ship.data.id()));
        // With antigrav on, the parked exterior must sit above y 65, so it did not fall to the
        // floor level of 64.
        assertTrue(ship.data.exteriorPos().getY() > 65, "parked aloft at " + ship.data.exteriorPos() + ", hovered at " + hover);
        assertInstanceOf(TardisExteriorBlock.class, ship.host.server.overworld().getBlockState(ship.data.exteriorPos()).getBlock());
    }

    @Test
    void inFlightTheDoorsAndCloakToggleAndDisengagingWithoutAntiGravDropsTheShell() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        engageAndClimb(ship);
        // The doors action is checked on the interior door's OPEN_LEFT property, and the cloak
        // action on the console cloak flag.
        NetworkRegistry.handle(new RealWorldFlightActionPayload(RealWorldFlight.ACTION_DOORS), pilot);
        assertTrue(ship.interior.getBlockState(ship.data.interiorDoorPos()).getValue(TardisInteriorDoorBlock.OPEN_LEFT), "the doors opened");
        NetworkRegistry.handle(new RealWorldFlightActionPayload(RealWorldFlight.ACTION_CLOAK), pilot);
        assertTrue(ship.data.consoleCloak());

        NetworkRegistry.handle(RealWorldFlightTogglePayload.INSTANCE, pilot);
        // Without antigrav, 200 ticks give the shell time to fall. It must park at y 64, on the y
        // 63 floor that GameHost lays.
        ship.host.tick(200);
        assertNull(RealWorldFlight.find(ship.host.server, ship.data.id()));
        assertEquals(64, ship.data.exteriorPos().getY(), "dropped back to the ground");
        assertInstanceOf(TardisExteriorBlock.class, ship.host.server.overworld().getBlockState(ship.data.exteriorPos()).getBlock());
    }
}
