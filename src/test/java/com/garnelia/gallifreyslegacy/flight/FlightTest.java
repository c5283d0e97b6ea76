package com.garnelia.gallifreyslegacy.flight;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlightTest {
    @TempDir
    Path world;
    @TempDir
    Path pack;

    private GameHost host;
    private ServerPlayer pilot;
    private TardisData tardis;

    private void placeTardis() throws Exception {
        host = GameHost.start(world);
        pilot = host.join("Pilot", new BlockPos(0, 64, 0), true);
        tardis = TestShip.place(host, pilot);
    }

    private String lastMessage() {
        return pilot.received.get(pilot.received.size() - 1).getString();
    }

    /** Ticks until the ship is grounded again, at most {@code seconds}. */
    private void tickUntilGrounded(int seconds) {
        for (int i = 0; i < seconds && tardis.isFlying(); i++) host.tick(20);
    }

    @Test
    void takeoffThenHandbrakeLandsAtTheDestinationAndFastReturnFliesBack() throws Exception {
        placeTardis();
        assertEquals(0, host.command(pilot, "/tardis controls flight"));
        assertEquals("gallifreys_legacy.command.flight.no_destination", lastMessage());

        assertEquals(1, host.command(pilot, "/tardis controls travel 10 64 10 minecraft:overworld"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        assertEquals(TardisData.FlightState.TAKING_OFF, tardis.flightState());
        host.tick(100);
        assertEquals(TardisData.FlightState.IN_FLIGHT, tardis.flightState());
        assertTrue(host.server.overworld().getBlockState(new BlockPos(0, 64, 3)).isAir(), "the shell left its origin");
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        assertTrue(lastMessage().startsWith("gallifreys_legacy.command.flight.landing"), lastMessage());
        host.tick(40);
        assertEquals(TardisData.FlightState.LANDING, tardis.flightState());
        assertEquals(LongSet.of(ChunkPos.asLong(0, 0)), host.server.overworld().getForcedChunks(), "the landing chunk is pinned");
        tickUntilGrounded(30);
        assertEquals(TardisData.FlightState.GROUNDED, tardis.flightState());
        assertTrue(host.server.overworld().getForcedChunks().isEmpty(), "and released after landing");
        assertEquals(new BlockPos(10, 64, 10), tardis.exteriorPos());
        assertInstanceOf(TardisExteriorBlock.class, host.server.overworld().getBlockState(new BlockPos(10, 64, 10)).getBlock());

        assertEquals(1, host.command(pilot, "/tardis controls return"), lastMessage());
        host.tick(140);
        assertEquals(TardisData.FlightState.IN_FLIGHT, tardis.flightState());
        assertTrue(tardis.landingSequenceOffered(), "the landing sequence is offered to the crew");
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        tickUntilGrounded(30);
        assertEquals(TardisData.FlightState.GROUNDED, tardis.flightState());
        assertEquals(new BlockPos(0, 64, 3), tardis.exteriorPos());
        assertEquals(0, host.command(pilot, "/tardis controls return"), "cooldown after a return");
    }

    @Test
    void aDanceDoesNotRepeatThePreviousOneWhenAnotherIsEligible() throws Exception {
        placeTardis();
        assertEquals(1, host.command(pilot, "/tardis controls vortex on"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls travel 20 64 300 minecraft:overworld"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        assertEquals(3, tardis.flightDancesRemaining());
        // Only the X and Z drift dances stay playable: every other control is out.
        for (ConsoleControlId id : ConsoleControlId.values()) {
            if (id != ConsoleControlId.COORD_X && id != ConsoleControlId.COORD_Z) tardis.damageFlightDanceControl(id.getSerializedName());
        }
        List<String> danced = new ArrayList<>();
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
            TardisFlightApi.setAntiGrav(host.server, tardis.id(), true);
            assertEquals(host.server.overworld().getGameTime() + 200, tardis.flightDanceNextAt());
        } finally {
            TardisContentLoaderTest.reload(host);
        }
    }

    @Test
    void aDanceFromTheWorldsDataPackIsTheOneDanced() throws Exception {
        Path json = world.resolve("datapacks/dances/data/gallifreys_legacy/gallifreys_legacy/tardis_flight_dances/solo.json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{\"steps\": [\"refueler\"], \"gap_ticks\": 5}");
        placeTardis();
        assertEquals(1, host.command(pilot, "/tardis controls vortex on"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls travel 20 64 300 minecraft:overworld"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        for (int i = 0; i < 400 && "NONE".equals(tardis.flightDanceId()); i++) host.tick();
        assertEquals("gallifreys_legacy:solo", tardis.flightDanceId());
    }
}
