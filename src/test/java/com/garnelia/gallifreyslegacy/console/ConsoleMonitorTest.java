package com.garnelia.gallifreyslegacy.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.network.console.ConsoleActionPayload;
import com.garnelia.gallifreyslegacy.network.console.ConsoleOpenPayload;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleMonitorTest {
    @TempDir
    Path world;

    private static void act(TestShip ship, ServerPlayer by, ConsolePanel panel, String action, String arg) {
        NetworkRegistry.handle(new ConsoleActionPayload(ship.data.id(), (byte) panel.ordinal(), action, arg), by);
    }

    @Test
    void aWaypointSavedHereKeepsTheFacingAndIsFoundUnderAnyCase() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        pilot.moveTo(5.5, 64, -7.5, 90F, 0F); // looking west
        act(ship, pilot, ConsolePanel.WAYPOINTS, "save_here", "Garden");
        assertEquals(Direction.WEST.get2DDataValue(), ship.data.waypoint("garden").facing());
        ship.data.setDestination(null, null);
        act(ship, pilot, ConsolePanel.WAYPOINTS, "go", "GARDEN");
        assertEquals(new BlockPos(5, 64, -8), ship.data.destinationPos());
        assertEquals(Direction.WEST.get2DDataValue(), ship.data.destinationFacing());
    }

    @Test
    void coordinatesAndTheLockAreSetFromTheScreenAndResent() throws Exception {
        TestShip ship = TestShip.place(world);
        act(ship, ship.pilot, ConsolePanel.DESTINATION, "set_coords", "20,70,-4");
        assertEquals(new BlockPos(20, 70, -4), ship.data.destinationPos());
        PacketDistributor.takeSentTo(ship.pilot);
        act(ship, ship.pilot, ConsolePanel.SYSTEMS, "lock", "");
        assertTrue(ship.data.locked());
        assertTrue(PacketDistributor.takeSentTo(ship.pilot).stream().anyMatch(p -> p instanceof ConsoleOpenPayload));
        // Someone the ship does not know is ignored.
        ServerPlayer stranger = ship.host.join("Stranger", new BlockPos(4, 64, 4), false);
        act(ship, stranger, ConsolePanel.SYSTEMS, "lock", "off");
        assertTrue(ship.data.locked());
    }

    @Test
    void aLongLocateSelectionKeepsTheStatusWithinWhatTheScreensPayloadCarries() throws Exception {
        TestShip ship = TestShip.place(world);
        PacketDistributor.takeSentTo(ship.pilot);
        act(ship, ship.pilot, ConsolePanel.SCANNER, "locate_select", "minecraft:" + "a".repeat(246));
        ConsoleOpenPayload open = PacketDistributor.takeSentTo(ship.pilot).stream()
                .filter(ConsoleOpenPayload.class::isInstance).map(ConsoleOpenPayload.class::cast).reduce((a, b) -> b).orElseThrow();
        assertTrue(open.locateStatus().length() <= 256, "status of " + open.locateStatus().length() + " characters");
        ConsoleOpenPayload.STREAM_CODEC.encode(new RegistryFriendlyByteBuf(Unpooled.buffer(), ship.host.server.registryAccess()), open);
    }
}
