/*
 * Tests how a flying ship comes down. One helper takes off for a fixed destination and checks that
 * the ship is in flight. Another helper drains the artron pools to force a brownout and returns
 * the single emergency-land event, and the brownout tests assert where the ship ended up. Other
 * tests cover a LandBefore listener keeping the ship off the destination, the landing preview
 * around a blocked column, direct chunk loading by LandingChunkLoader, and a biome locate in a
 * data-pack dimension.
 */
package com.garnelia.gallifreyslegacy.flight;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.event.TardisEmergencyLandEvent;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.ShipEvents;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.landing.LandingChunkLoader;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LandingTest {
    @TempDir
    Path world;

    /**
     * Same coordinates as the travel command in inFlight; the tests compare the final exterior
     * position against this, so the two must change together.
     */
    private static final BlockPos DESTINATION = new BlockPos(20, 64, -20);

    /** Takes off for DESTINATION and ticks into flight. */
    private static TardisData inFlight(TestShip t) {
        // Fetched before the commands run; orElseThrow fails the test at once if the placed ship
        // has no saved record.
        TardisData data = TardisSavedData.get(t.server.overworld()).get(t.id).orElseThrow();
        // Each command must report 1. The destination is set before flight is engaged.
        assertEquals(1, t.host.command(t.pilot, "/tardis controls travel 20 64 -20 minecraft:overworld"));
        assertEquals(1, t.host.command(t.pilot, "/tardis controls flight"));
        // 100 ticks are allowed for take-off before the state is checked.
        t.host.tick(100);
        assertEquals(TardisData.FlightState.IN_FLIGHT, data.flightState());
        return data;
    }

    /** Drains every pool but the emergency reserve, ticks until the brownout has landed the ship and returns its one event. */
    private static TardisEmergencyLandEvent brownout(TestShip t, TardisData data, double emergency) {
        // Registered before the pools are drained, so a landing event fired during the ticks below
        // is captured.
        List<TardisEmergencyLandEvent> landed = t.listen(TardisEmergencyLandEvent.class);
        data.artron().setMain(0);
        data.artron().setBuffer(0);
        data.artron().setEmergency(emergency);
        // Runs at most 40 rounds of 20 ticks (800 ticks) and stops early once the ship stops
        // flying. The asserts then require exactly one brownout landing.
        for (int i = 0; i < 40 && data.isFlying(); i++) t.host.tick(20);
        assertEquals(1, landed.size());
        assertEquals(TardisEmergencyLandEvent.Cause.BROWNOUT, landed.get(0).cause());
        return landed.get(0);
    }

    @Test
    void brownoutInFlightLandsAtTheDestinationOnTheEmergencyReserve() throws Exception {
        try (TestShip t = TestShip.place(world)) {
            TardisData data = inFlight(t);
            // With 10 in the reserve, the landing must be controlled and end at DESTINATION with
            // at most 5 left, so it used at least 5. The 1e-6 allows for floating-point error.
            assertTrue(brownout(t, data, 10).isControlled());
            assertEquals(DESTINATION, data.exteriorPos());
            assertTrue(data.artron().emergency() <= 5 + 1e-6, "the controlled landing drew the reserve minimum");
        }
    }

    @Test
    void brownoutWithoutTheReserveCrashesHardAwayFromTheDestination() throws Exception {
        try (TestShip t = TestShip.place(world)) {
            TardisData data = inFlight(t);
            // With an empty reserve, the landing is uncontrolled: the ship ends grounded, but
            // somewhere other than DESTINATION.
            assertFalse(brownout(t, data, 0).isControlled());
            assertEquals(TardisData.FlightState.GROUNDED, data.flightState());
            assertNotEquals(DESTINATION, data.exteriorPos(), "the hard crash scatters the landing");
        }
    }

    @Test
    void aPadVetoedByLandBeforeIsNotLandedOn() throws Exception {
        try (TestShip t = TestShip.place(world)) {
            // Registered before take-off, with the extra true argument, so the first LandBefore
            // offer is recorded and can be checked against DESTINATION below.
            List<ShipEvents.LandBefore> asked = t.listen(ShipEvents.LandBefore.class, true);
            TardisData data = inFlight(t);
            // The flight command again, now while in flight; then up to 800 ticks run until the
            // ship stops flying.
            assertEquals(1, t.host.command(t.pilot, "/tardis controls flight"));
            for (int i = 0; i < 40 && data.isFlying(); i++) t.host.tick(20);
            assertEquals(DESTINATION, asked.get(0).spot().pos());
            assertEquals(TardisData.FlightState.GROUNDED, data.flightState());
            assertNotEquals(DESTINATION, data.exteriorPos());
        }
    }

    @Test
    void theLandingPreviewRanksSpotsClearOfABlockedDestination() throws Exception {
        try (TestShip t = TestShip.place(world)) {
            ServerLevel level = t.server.overworld();
            // Loads the destination chunk, so the preview and the block writes below work on a
            // loaded chunk.
            level.getChunk(DESTINATION);
            Tardis.Landing landing = Gallifrey.tardises().get(t.server, t.id).orElseThrow().landing();
            // On the open floor, the destination itself is among the ranked spots.
            assertTrue(landing.preview(WorldLocation.of(Level.OVERWORLD, DESTINATION)).stream().anyMatch(s -> s.pos().equals(DESTINATION)));
            // A four-block stone column from y 64 to 67 fills the destination. Flag 3 both updates
            // neighbours and sends the change to clients.
            for (int y = 64; y <= 67; y++) level.setBlock(new BlockPos(20, y, -20), Blocks.STONE.defaultBlockState(), 3);
            // Index 0 is the best-ranked spot, and after blocking it must lie above the column
            // top, for example y 68 standing on the stone.
            assertTrue(landing.preview(WorldLocation.of(Level.OVERWORLD, DESTINATION)).get(0).pos().getY() > 67, "first on top of the pillar");
        }
    }

    /**
     * Issue 14 item 10. Only the interior landing search of a structure calls loadNear, and the
     * stand-in world has no structures, so the loader is called directly.
     */
    @Test
    void loadNearLoadsTheChunksOfTheBoxAroundTheHint() throws Exception {
        // A bare server with no ship, since only the loader is exercised.
        ServerLevel level = GameHost.start(world).server.overworld();
        int[] budget = LandingChunkLoader.newBudget();
        // The box spans x and z 40..56, which covers chunks 2..3 on each axis (40>>4 = 2, 56>>4 =
        // 3). The hint is at its centre.
        LandingChunkLoader.loadNear(level, new BoundingBox(40, 60, 40, 56, 70, 56), new BlockPos(48, 64, 48), 48, budget);
        // Chunk (3,3) covers blocks 48..63, inside the box, so it must be loaded. Chunk (40,40)
        // starts at block 640, far outside, so it must not be.
        assertNotNull(level.getChunkSource().getChunkNow(3, 3));
        assertNull(level.getChunkSource().getChunkNow(40, 40));
        // The budget must start at INTERIOR_SCAN_BUDGET_MIN and drop by four, one for each of the
        // 2×2 chunks in the box.
        assertEquals(LandingChunkLoader.INTERIOR_SCAN_BUDGET_MIN - 4, budget[0]);
    }

    /**
     * A biome locate outside the overworld has no structure start; the ship is still steered off
     * a lava-filled hit column to a dry spot of the biome nearby.
     */
    @Test
    void aBiomeLocateOutsideTheOverworldLandsBesideALavaHit() throws Exception {
        // The pack is written before the server starts, because GameHost.start reads each folder
        // under datapacks/ while creating the levels.
        Path pack = world.resolve("datapacks/far/data/labpack");
        Files.createDirectories(pack.resolve("dimension_type"));
        Files.createDirectories(pack.resolve("dimension"));
        // A y range of 0..255 with skylight and no ceiling. The dimension file refers to this type
        // by its labpack:far id.
        Files.writeString(pack.resolve("dimension_type/far.json"), "{\"min_y\": 0, \"height\": 256, \"has_skylight\": true, \"has_ceiling\": false}");
        Files.writeString(pack.resolve("dimension/far.json"), "{\"type\": \"labpack:far\"}");
        GameHost host = GameHost.start(world);
        ResourceKey<Level> far = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("labpack:far"));
        ServerLevel level = host.server.getLevel(far);
        // Only the overworld gets a floor from GameHost, so a 64×64 stone floor at y 63 is laid
        // here. Flag 2 sends the change to clients without neighbour updates.
        for (int x = -32; x < 32; x++) {
            for (int z = -32; z < 32; z++) {
                level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        // Lava at the origin, under the pilot; the last assert requires the chosen destination to
        // avoid x 0, z 0.
        level.setBlock(new BlockPos(0, 63, 0), Blocks.LAVA.defaultBlockState(), 2);
        // The player joins in the overworld, because join always spawns there, then is moved to
        // the far dimension.
        ServerPlayer pilot = host.join("Pilot", new BlockPos(0, 64, 0), true);
        pilot.teleportTo(level, 0.5, 64, 0.5, 0F, 0F);
        TardisData data = TestShip.place(host, pilot);
        host.tick(25);
        // Asks for the_void biome, then allows 40 ticks for the locate to set a destination.
        assertEquals(1, host.command(pilot, "/tardis controls locate biome minecraft:the_void"));
        host.tick(40);
        assertEquals(far, data.destinationDimension());
        BlockPos landed = data.destinationPos();
        assertTrue(landed.getX() != 0 || landed.getZ() != 0, "off the lava column: " + landed);
    }
}
