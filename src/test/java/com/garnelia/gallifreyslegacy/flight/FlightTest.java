/*
 * Drives TARDIS flight end to end on a GameHost server: a pilot joins, TestShip places a ship, and
 * the tests issue /tardis controls commands, advance ticks and read TardisData flight fields. It
 * covers take-off, handbrake landing and fast return, flight dances (choice, datapack dances,
 * wrong clicks, dismissal, crashes), travel time quotes, drift into limbo, overdue flights and the
 * release of forced chunks. Each test calls placeTardis itself rather than using a setup hook.
 * That lets a test write a world datapack first, so the server loads it at start. Commands report
 * 1 on success and 0 on refusal, and the pilot's last chat line is used as the assertion message.
 */
package com.garnelia.gallifreyslegacy.flight;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.api.event.TardisEmergencyLandEvent;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.content.TardisContentLoaderTest;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlightTest {
    @TempDir
    Path world;
    /**
     * A second temporary folder for datapack content that is loaded through
     * TardisContentLoaderTest.reload instead of from the world folder.
     */
    @TempDir
    Path pack;

    private GameHost host;
    private ServerPlayer pilot;
    private TardisData tardis;

    /**
     * The order matters: the server starts on the world folder, then the pilot joins at the
     * origin, then the ship is placed for that pilot.
     */
    private void placeTardis() throws Exception {
        host = GameHost.start(world);
        pilot = host.join("Pilot", new BlockPos(0, 64, 0), true);
        tardis = TestShip.place(host, pilot);
    }

    /**
     * Reads the newest chat component the pilot received. It throws if nothing has arrived yet.
     * Tests compare it with translation keys, so here getString yields the raw key.
     */
    private String lastMessage() {
        return pilot.received.get(pilot.received.size() - 1).getString();
    }

    /**
     * Looks the ship up through the public API on each call rather than caching it.
     */
    private Tardis ship() {
        return Gallifrey.tardises().get(host.server, tardis.id()).orElseThrow();
    }

    /** Vortex flight towards {@code xyz} in the overworld: the dances of the flight are planned at take-off. */
    private void takeOffThroughTheVortex(String xyz) {
        // The order is vortex mode, then destination, then flight, and each step must report 1.
        assertEquals(1, host.command(pilot, "/tardis controls vortex on"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls travel " + xyz + " minecraft:overworld"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
    }

    /** Leaves only {@code keep} undamaged and ticks until a dance (wanting it) is running. */
    private void awaitDanceOn(ConsoleControlId keep) {
        for (ConsoleControlId id : ConsoleControlId.values()) {
            if (id != keep) tardis.damageFlightDanceControl(id.getSerializedName());
        }
        for (int i = 0; i < 400 && "NONE".equals(tardis.flightDanceId()); i++) host.tick();
        assertNotEquals("NONE", tardis.flightDanceId());
    }

    /** Ticks until the ship is grounded again, at most {@code seconds}. */
    private void tickUntilGrounded(int seconds) {
        // Each round is 20 ticks, about a second. The loop stops early once the ship is no longer
        // flying, and the caller asserts the final state itself.
        for (int i = 0; i < seconds && tardis.isFlying(); i++) host.tick(20);
    }

    @Test
    void takeoffThenHandbrakeLandsAtTheDestinationAndFastReturnFliesBack() throws Exception {
        placeTardis();
        // Flying with no destination is refused with result 0 and the no_destination key.
        assertEquals(0, host.command(pilot, "/tardis controls flight"));
        assertEquals("gallifreys_legacy.command.flight.no_destination", lastMessage());

        assertEquals(1, host.command(pilot, "/tardis controls travel 10 64 10 minecraft:overworld"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        assertEquals(TardisData.FlightState.TAKING_OFF, tardis.flightState());
        host.tick(100);
        assertEquals(TardisData.FlightState.IN_FLIGHT, tardis.flightState());
        // After 100 ticks the ship is in flight and its starting block (0, 64, 3) is empty.
        assertTrue(host.server.overworld().getBlockState(new BlockPos(0, 64, 3)).isAir(), "the shell left its origin");
        // A second flight command while in flight acts as the handbrake and answers with a landing
        // message.
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        assertTrue(lastMessage().startsWith("gallifreys_legacy.command.flight.landing"), lastMessage());
        host.tick(40);
        assertEquals(TardisData.FlightState.LANDING, tardis.flightState());
        // The destination (10, 64, 10) lies in chunk (0, 0), since 10 >> 4 is 0. That chunk alone
        // is forced while landing, and no chunk stays forced once grounded.
        assertEquals(LongSet.of(ChunkPos.asLong(0, 0)), host.server.overworld().getForcedChunks(), "the landing chunk is pinned");
        tickUntilGrounded(30);
        assertEquals(TardisData.FlightState.GROUNDED, tardis.flightState());
        assertTrue(host.server.overworld().getForcedChunks().isEmpty(), "and released after landing");
        assertEquals(new BlockPos(10, 64, 10), tardis.exteriorPos());
        assertInstanceOf(TardisExteriorBlock.class, host.server.overworld().getBlockState(new BlockPos(10, 64, 10)).getBlock());

        // The fast return flies back to the original spot and offers the landing sequence; a
        // flight command then lands the ship there.
        assertEquals(1, host.command(pilot, "/tardis controls return"), lastMessage());
        host.tick(140);
        assertEquals(TardisData.FlightState.IN_FLIGHT, tardis.flightState());
        assertTrue(tardis.landingSequenceOffered(), "the landing sequence is offered to the crew");
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        tickUntilGrounded(30);
        assertEquals(TardisData.FlightState.GROUNDED, tardis.flightState());
        assertEquals(new BlockPos(0, 64, 3), tardis.exteriorPos());
        // A second return right after the first is refused with 0.
        assertEquals(0, host.command(pilot, "/tardis controls return"), "cooldown after a return");
    }

    @Test
    void aDanceDoesNotRepeatThePreviousOneWhenAnotherIsEligible() throws Exception {
        placeTardis();
        takeOffThroughTheVortex("20 64 300");
        // The flight to (20, 64, 300) is planned with three dances at take-off.
        assertEquals(3, tardis.flightDancesRemaining());
        // Only the X and Z drift dances stay playable: every other control is out.
        for (ConsoleControlId id : ConsoleControlId.values()) {
            if (id != ConsoleControlId.COORD_X && id != ConsoleControlId.COORD_Z) tardis.damageFlightDanceControl(id.getSerializedName());
        }
        List<String> danced = new ArrayList<>();
        // The loop is bounded at 400 ticks and three dances. With only the two drift dances
        // playable, consecutive entries that differ mean they alternate, as X, Z, X or Z, X, Z.
        for (int i = 0; i < 400 && danced.size() < 3; i++) {
            // The same roll every time: without the filter the same dance would come up again.
            host.server.overworld().getRandom().setSeed(7L);
            host.tick();
            if (!"NONE".equals(tardis.flightDanceId())) {
                danced.add(tardis.flightDanceId());
                // Anti-gravity on releases a drift dance as done; off again lets the next one start.
                TardisFlightApi.setAntiGrav(host.server, tardis.id(), true);
                TardisFlightApi.setAntiGrav(host.server, tardis.id(), false);
            }
        }
        assertEquals(3, danced.size(), danced.toString());
        assertNotEquals(danced.get(0), danced.get(1));
        assertNotEquals(danced.get(1), danced.get(2));
    }

    @Test
    void aDatapackDanceWaitsItsOwnGapBeforeTheNextDance() throws Exception {
        placeTardis();
        Path json = pack.resolve("data/labpack/tardis_flight_dances/slow_drift.json");
        Files.createDirectories(json.getParent());
        // The pack dance has one step on the telepathic control, the drift tag, and a gap of 200
        // ticks.
        Files.writeString(json, "{\"steps\": [\"telepathic\"], \"tags\": [\"drift\"], \"gap_ticks\": 200}");
        try {
            TardisContentLoaderTest.reload(host, pack);
            assertEquals(1, host.command(pilot, "/tardis controls vortex on"), lastMessage());
            assertEquals(1, host.command(pilot, "/tardis controls travel 20 64 300 minecraft:overworld"), lastMessage());
            assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
            // Only the pack's dance stays playable.
            for (ConsoleControlId id : ConsoleControlId.values()) {
                if (id != ConsoleControlId.TELEPATHIC) tardis.damageFlightDanceControl(id.getSerializedName());
            }
            for (int i = 0; i < 400 && "NONE".equals(tardis.flightDanceId()); i++) host.tick();
            assertEquals("labpack:slow_drift", tardis.flightDanceId());
            // Anti-gravity on releases the drift dance as done. The next dance is then due exactly
            // 200 ticks from the current game time, the pack's own gap.
            TardisFlightApi.setAntiGrav(host.server, tardis.id(), true);
            assertEquals(host.server.overworld().getGameTime() + 200, tardis.flightDanceNextAt());
        } finally {
            // Reloads without the pack in finally, so its dance does not stay loaded.
            TardisContentLoaderTest.reload(host);
        }
    }

    @Test
    void aDanceFromTheWorldsDataPackIsTheOneDanced() throws Exception {
        // Written under the world's datapacks folder before placeTardis, so the server finds it
        // when it starts. The dance has one step on the refueler control and a gap of 5 ticks.
        Path json = world.resolve("datapacks/dances/data/gallifreys_legacy/gallifreys_legacy/tardis_flight_dances/solo.json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{\"steps\": [\"refueler\"], \"gap_ticks\": 5}");
        placeTardis();
        assertEquals(1, host.command(pilot, "/tardis controls vortex on"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls travel 20 64 300 minecraft:overworld"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        // No controls are damaged here. The world pack's dance is still the one expected to start.
        for (int i = 0; i < 400 && "NONE".equals(tardis.flightDanceId()); i++) host.tick();
        assertEquals("gallifreys_legacy:solo", tardis.flightDanceId());
    }

    @Test
    void theTravelTimeQuoteGrowsWithDistanceAndHalvesUnstabilised() throws Exception {
        placeTardis();
        assertEquals(1, host.command(pilot, "/tardis controls vortex on"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls travel 0 64 1003 minecraft:overworld"), lastMessage());
        // The shell at (0, 64, 3) and the destination at (0, 64, 1003) are 1000 blocks apart, so
        // the quote is 60 + 0.4 × 1000 = 460 ticks.
        assertEquals(460, ship().flight().duration(), "60 ticks and 0.4 a block");
        assertEquals(1, host.command(pilot, "/tardis controls flight mode unstabilised"), lastMessage());
        // The unstabilised mode halves the same quote to 230.
        assertEquals(230, ship().flight().duration());
    }

    @Test
    void aWrongClickInADanceBleedsArtronShovesTheDestinationAndDelaysTheArrival() throws Exception {
        placeTardis();
        takeOffThroughTheVortex("20 64 300");
        awaitDanceOn(ConsoleControlId.DIRECTION);
        // Artron, destination and arrival are recorded before the press so each effect of the
        // wrong click can be compared.
        double artron = tardis.artronEnergy();
        BlockPos destination = tardis.destinationPos();
        long arrival = tardis.flightArrival();
        // A sneaking click is never a dance move: the dance's own control pressed so is out of sequence.
        ship().console().press("direction", Click.FULL, ActionSource.player(pilot));
        assertTrue(tardis.artronEnergy() < artron);
        assertNotEquals(destination, tardis.destinationPos());
        assertTrue(tardis.flightArrival() > arrival);
    }

    @Test
    void theHandbrakeDismissesTheDanceAndTheDancesToCome() throws Exception {
        placeTardis();
        takeOffThroughTheVortex("20 64 300");
        awaitDanceOn(ConsoleControlId.DIRECTION);
        // Flight pressed during a dance clears the current dance and sets the remaining count to
        // 0.
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        assertEquals("NONE", tardis.flightDanceId());
        assertEquals(0, tardis.flightDancesRemaining());
    }

    @Test
    void aMissedDanceStepWithTwoControlsAlreadyDamagedCrashesTheShip() throws Exception {
        placeTardis();
        List<TardisEmergencyLandEvent> crashes = new ArrayList<>();
        java.util.function.Consumer<TardisEmergencyLandEvent> listener = crashes::add;
        // The listener is added as a Consumer and removed in finally, so it stops collecting once
        // this test ends.
        NeoForge.EVENT_BUS.addListener(TardisEmergencyLandEvent.class, listener);
        try {
            takeOffThroughTheVortex("20 64 300");
            // The first two controls are damaged before any dance runs. The wait then lasts up to
            // 1000 ticks for an emergency landing.
            tardis.damageFlightDanceControl(ConsoleControlId.values()[0].getSerializedName());
            tardis.damageFlightDanceControl(ConsoleControlId.values()[1].getSerializedName());
            for (int i = 0; i < 1000 && crashes.isEmpty(); i++) host.tick();
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
        // Exactly one emergency landing must be fired, with cause FLIGHT_DANCE.
        assertEquals(1, crashes.size());
        assertEquals(TardisEmergencyLandEvent.Cause.FLIGHT_DANCE, crashes.get(0).cause());
        tickUntilGrounded(30);
        assertEquals(TardisData.FlightState.GROUNDED, tardis.flightState());
        // The ship still lands after the crash, but not at the requested (20, 64, 300).
        assertNotEquals(new BlockPos(20, 64, 300), tardis.exteriorPos(), "the crash scatters the landing");
    }

    @Test
    void unstabilisedFlightDriftsIntoLimboPastItsArrival() throws Exception {
        placeTardis();
        // The unstabilised mode is chosen before take-off to (20, 64, 30).
        assertEquals(1, host.command(pilot, "/tardis controls flight mode unstabilised"), lastMessage());
        takeOffThroughTheVortex("20 64 30");
        // The planned dances are dismissed right after take-off. Up to 60 one-second rounds then
        // run until vortex limbo is flagged, while the ship stays in flight.
        FlightDanceEngine.dismiss(host.server, tardis);
        for (int i = 0; i < 60 && !tardis.vortexLimbo(); i++) host.tick(20);
        assertTrue(tardis.vortexLimbo());
        assertEquals(TardisData.FlightState.IN_FLIGHT, tardis.flightState());
    }

    @Test
    void aFlightLongOverdueWithNoDestinationIsGrounded() throws Exception {
        placeTardis();
        assertEquals(1, host.command(pilot, "/tardis controls travel 10 64 10 minecraft:overworld"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        host.tick(100);
        assertEquals(TardisData.FlightState.IN_FLIGHT, tardis.flightState());
        // With no destination and an arrival moved 2000 ticks earlier (departure unchanged), one
        // tick is enough to ground the ship.
        tardis.setDestination(null, null);
        tardis.setFlightTiming(tardis.flightDeparture(), tardis.flightArrival() - 2000);
        host.tick();
        assertEquals(TardisData.FlightState.GROUNDED, tardis.flightState());
    }

    @Test
    void pinnedLandingChunksWhoseHashesCoincideAreAllReleasedWhenStale() throws Exception {
        placeTardis();
        // Chunks (0, 31) and (1, 0) of one dimension share one combined int hash.
        TardisFlightManager.keepChunkTicking(host.server.overworld(), new BlockPos(0, 64, 31 * 16));
        TardisFlightManager.keepChunkTicking(host.server.overworld(), new BlockPos(16, 64, 0));
        host.tick(20 * 61);
        assertTrue(host.server.overworld().getForcedChunks().isEmpty(), "left forced: " + host.server.overworld().getForcedChunks());
    }

    @Test
    void aFastReturnWhosePilotLeftBeforeItEngagedStillArmsTheCooldown() throws Exception {
        placeTardis();
        assertEquals(1, host.command(pilot, "/tardis controls travel 10 64 10 minecraft:overworld"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        host.tick(100);
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        tickUntilGrounded(30);
        assertEquals(1, host.command(pilot, "/tardis controls return"), lastMessage());
        // The pilot is removed from the player list before the return has run for its 140 ticks.
        // The ship still flies and the cooldown is still armed.
        host.server.getPlayerList().remove(pilot);
        host.tick(140);
        assertEquals(TardisData.FlightState.IN_FLIGHT, tardis.flightState());
        assertTrue(FastReturnScheduler.isOnCooldown(host.server, tardis.id()));
    }
}
