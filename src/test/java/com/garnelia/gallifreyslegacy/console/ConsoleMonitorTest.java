/*
 * JUnit tests that feed ConsoleActionPayloads straight to the registered server handler, as though
 * a player's console screen had sent them. Each test then checks the resulting TardisData and the
 * ConsoleOpenPayloads sent back. A panel is chosen by its ConsolePanel ordinal cast to a byte, and
 * each payload also carries an action string and an argument string. The long-string tests encode
 * the last sent ConsoleOpenPayload with its stream codec, so a payload the codec rejects fails the
 * test.
 */
package com.garnelia.gallifreyslegacy.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceEngine;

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

    /**
     * This builds the payload from the ship id, the panel ordinal as a byte, the action and the
     * argument, and handles it as if the player by had sent it.
     */
    private static void act(TestShip ship, ServerPlayer by, ConsolePanel panel, String action, String arg) {
        NetworkRegistry.handle(new ConsoleActionPayload(ship.data.id(), (byte) panel.ordinal(), action, arg), by);
    }

    @Test
    void aWaypointSavedHereKeepsTheFacingAndIsFoundUnderAnyCase() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        pilot.moveTo(5.5, 64, -7.5, 90F, 0F); // looking west
        act(ship, pilot, ConsolePanel.WAYPOINTS, "save_here", "Garden");
        // The waypoint is saved as "Garden" and read back as "garden".
        assertEquals(Direction.WEST.get2DDataValue(), ship.data.waypoint("garden").facing());
        ship.data.setDestination(null, null);
        act(ship, pilot, ConsolePanel.WAYPOINTS, "go", "GARDEN");
        // The feet at (5.5, 64, -7.5) lie in block (5, 64, -8), because floor(-7.5) is -8. That
        // block is where "go" must set the destination.
        assertEquals(new BlockPos(5, 64, -8), ship.data.destinationPos());
        assertEquals(Direction.WEST.get2DDataValue(), ship.data.destinationFacing());
    }

    @Test
    void coordinatesAndTheLockAreSetFromTheScreenAndResent() throws Exception {
        TestShip ship = TestShip.place(world);
        // set_coords takes its argument as comma-separated x,y,z integers.
        act(ship, ship.pilot, ConsolePanel.DESTINATION, "set_coords", "20,70,-4");
        assertEquals(new BlockPos(20, 70, -4), ship.data.destinationPos());
        PacketDistributor.takeSentTo(ship.pilot);
        // lock with an empty argument locks the ship, and the panel is sent to the pilot again.
        act(ship, ship.pilot, ConsolePanel.SYSTEMS, "lock", "");
        assertTrue(ship.data.locked());
        assertTrue(PacketDistributor.takeSentTo(ship.pilot).stream().anyMatch(p -> p instanceof ConsoleOpenPayload));
        // Someone the ship does not know is ignored.
        ServerPlayer stranger = ship.host.join("Stranger", new BlockPos(4, 64, 4), false);
        // The stranger's "off" argument leaves the lock on.
        act(ship, stranger, ConsolePanel.SYSTEMS, "lock", "off");
        assertTrue(ship.data.locked());
    }

    @Test
    void aLongLocateSelectionKeepsTheStatusWithinWhatTheScreensPayloadCarries() throws Exception {
        TestShip ship = TestShip.place(world);
        PacketDistributor.takeSentTo(ship.pilot);
        // "minecraft:" is 10 characters, so the id is 256 characters long. The status built from
        // it must still be at most 256 characters.
        act(ship, ship.pilot, ConsolePanel.SCANNER, "locate_select", "minecraft:" + "a".repeat(246));
        ConsoleOpenPayload open = lastOpenPayloadEncoded(ship);
        assertTrue(open.locateStatus().length() <= 256, "status of " + open.locateStatus().length() + " characters");
    }

    @Test
    void aLongLocateTargetKeepsTheSelectionWithinWhatTheScreensPayloadCarries() throws Exception {
        TestShip ship = TestShip.place(world);
        PacketDistributor.takeSentTo(ship.pilot);
        // This target id is 10 + 290 = 300 characters. The stored selection must come back at 256
        // characters or fewer.
        act(ship, ship.pilot, ConsolePanel.SCANNER, "locate", "minecraft:" + "a".repeat(290));
        assertTrue(lastOpenPayloadEncoded(ship).locateSelected().length() <= 256);
    }

    @Test
    void aLongTardisNameKeepsTheScreensPayloadWithinWhatItCarries() throws Exception {
        TestShip ship = TestShip.place(world);
        // Ten copies of "Wanderer " make a 90-character name, and the command must return 1.
        assertEquals(1, ship.host.command(ship.pilot, "/tardis name " + "Wanderer ".repeat(10)));
        PacketDistributor.takeSentTo(ship.pilot);
        act(ship, ship.pilot, ConsolePanel.SCANNER, "refresh", "");
        // After encoding, the name must still begin with the repeated words.
        assertTrue(lastOpenPayloadEncoded(ship).tardisName().startsWith("Wanderer Wanderer"));
    }

    private static ConsoleOpenPayload lastOpenPayloadEncoded(TestShip ship) {
        // This drains the pilot's queue and keeps the last ConsoleOpenPayload, because reduce
        // returns the later element. orElseThrow fails the test when none was sent.
        ConsoleOpenPayload open = PacketDistributor.takeSentTo(ship.pilot).stream()
                .filter(ConsoleOpenPayload.class::isInstance).map(ConsoleOpenPayload.class::cast).reduce((a, b) -> b).orElseThrow();
        // Encoding into a throwaway buffer runs the codec on the payload, so a value it rejects
        // fails the test here.
        ConsoleOpenPayload.STREAM_CODEC.encode(new RegistryFriendlyByteBuf(Unpooled.buffer(), ship.host.server.registryAccess()), open);
        return open;
    }

    private static boolean resent(TestShip ship) {
        // This drains the pilot's queue and reports whether it held any ConsoleOpenPayload. Each
        // call consumes what it read.
        return PacketDistributor.takeSentTo(ship.pilot).stream().anyMatch(p -> p instanceof ConsoleOpenPayload);
    }

    @Test
    void destinationActionsTurnSetClearAndRecall() throws Exception {
        TestShip ship = TestShip.place(world);
        // set_here makes the ship's exterior position the destination.
        act(ship, ship.pilot, ConsolePanel.DESTINATION, "set_here", "");
        assertEquals(ship.data.exteriorPos(), ship.data.destinationPos());
        // A facing argument of 90 degrees maps to EAST.
        act(ship, ship.pilot, ConsolePanel.DESTINATION, "facing", "90");
        assertEquals(Direction.EAST.get2DDataValue(), ship.data.destinationFacing());
        act(ship, ship.pilot, ConsolePanel.DESTINATION, "clear", "");
        assertNull(ship.data.destinationPos());
        // (7,64,7) in the overworld is recorded as the previous location, so recall_prev has
        // something to copy into the destination.
        ship.data.recordPreviousLocation(ship.host.server.overworld().dimension(), new BlockPos(7, 64, 7), 0, false);
        act(ship, ship.pilot, ConsolePanel.DESTINATION, "recall_prev", "");
        assertEquals(new BlockPos(7, 64, 7), ship.data.destinationPos());
    }

    @Test
    void powerSystemsAndSoundsActionsSetTheShip() throws Exception {
        TestShip ship = TestShip.place(world);
        // The hull must be dead (health 0) for the repair action to prime.
        ship.data.hull().health = 0F;
        act(ship, ship.pilot, ConsolePanel.POWER, "repair", "");
        assertTrue(ship.data.hull().repairPrimed);
        // Each flag action is sent once with an empty argument, and all four flags must be on
        // afterward.
        for (String flag : new String[] {"isomorphic", "physlock", "antigrav", "adventure"}) {
            act(ship, ship.pilot, ConsolePanel.SYSTEMS, flag, "");
        }
        assertTrue(ship.data.isomorphic() && ship.data.physLock() && ship.data.antiGrav() && ship.data.adventureMode());
        // The argument is "cue:percent", so "doors:75" sets the door volume to 75/100 = 0.75.
        act(ship, ship.pilot, ConsolePanel.SOUNDS, "audio_volume", "doors:75");
        assertEquals(0.75F, ship.data.audioDoorVolume(), 1e-6);
    }

    @Test
    void aBiomeLocatedFromTheScannerProgramsTheTelepathicTakeOff() throws Exception {
        TestShip ship = TestShip.place(world);
        ship.press("telepathic", Click.PRIMARY, ship.pilot); // opens the scanner panel and the telepathic sequence
        // The scanner is put in biome mode before the locate request.
        act(ship, ship.pilot, ConsolePanel.SCANNER, "locate_mode", "biome");
        act(ship, ship.pilot, ConsolePanel.SCANNER, "locate", "minecraft:the_void");
        // After 40 ticks the pilot must have received the first locate step message.
        ship.host.tick(40);
        assertTrue(TestShip.heard(ship.pilot, "command.locate.step1"));
        // Programming the located biome must start the control sequence at step 1.
        act(ship, ship.pilot, ConsolePanel.SCANNER, "locate_program", "");
        assertTrue(ControlSequenceEngine.isActive(ship.data));
        assertEquals(1, ship.data.consoleSequenceStep());
    }

    @Test
    void anOpenMonitorIsResentUntilItIsClosed() throws Exception {
        TestShip ship = TestShip.place(world);
        act(ship, ship.pilot, ConsolePanel.SCANNER, "refresh", "");
        assertTrue(resent(ship));
        // Ten ticks later the open panel is still being sent again.
        ship.host.tick(10);
        assertTrue(resent(ship));
        // console_close stops the resends, so nothing arrives in the next 10 ticks.
        act(ship, ship.pilot, ConsolePanel.SCANNER, "console_close", "");
        ship.host.tick(10);
        assertFalse(resent(ship));
    }
}
