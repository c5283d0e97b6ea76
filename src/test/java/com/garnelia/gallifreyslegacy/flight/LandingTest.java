package com.garnelia.gallifreyslegacy.flight;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.api.event.TardisEmergencyLandEvent;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.landing.LandingChunkLoader;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LandingTest {
    @TempDir
    Path world;

    @Test
    void brownoutInFlightLandsAtTheDestinationOnTheEmergencyReserve() throws Exception {
        try (TestShip t = TestShip.place(world)) {
            TardisData data = TardisSavedData.get(t.server.overworld()).get(t.id).orElseThrow();
            List<TardisEmergencyLandEvent> landed = t.listen(TardisEmergencyLandEvent.class);
            assertEquals(1, t.host.command(t.pilot, "/tardis controls travel 20 64 -20 minecraft:overworld"));
            assertEquals(1, t.host.command(t.pilot, "/tardis controls flight"));
            t.host.tick(100);
            assertEquals(TardisData.FlightState.IN_FLIGHT, data.flightState());
            data.artron().setMain(0);
            data.artron().setBuffer(0);
            data.artron().setEmergency(10);
            for (int i = 0; i < 40 && data.isFlying(); i++) t.host.tick(20);
            assertEquals(1, landed.size());
            assertTrue(landed.get(0).isControlled());
            assertEquals(TardisEmergencyLandEvent.Cause.BROWNOUT, landed.get(0).cause());
            assertEquals(new BlockPos(20, 64, -20), data.exteriorPos());
            assertTrue(data.artron().emergency() <= 5 + 1e-6, "the controlled landing drew the reserve minimum");
        }
    }

    /**
     * Issue 14 item 10. Only the interior landing search of a structure calls loadNear, and the
     * stand-in world has no structures, so the loader is called directly.
     */
    @Test
    void loadNearLoadsTheChunksOfTheBoxAroundTheHint() throws Exception {
        ServerLevel level = GameHost.start(world).server.overworld();
        int[] budget = LandingChunkLoader.newBudget();
        LandingChunkLoader.loadNear(level, new BoundingBox(40, 60, 40, 56, 70, 56), new BlockPos(48, 64, 48), 48, budget);
        assertNotNull(level.getChunkSource().getChunkNow(3, 3));
        assertNull(level.getChunkSource().getChunkNow(40, 40));
        assertEquals(LandingChunkLoader.INTERIOR_SCAN_BUDGET_MIN - 4, budget[0]);
    }
}
