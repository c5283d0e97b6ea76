/*
 * Drives a placed test ship through real game actions and checks the events they post. The portal
 * test adds a fake imm_ptl entry to the loaded mod list before the door is used, opens and closes
 * the door, and strips the entry back out by reflection afterwards. The dance test damages every
 * console control but DIRECTION, so the dance that starts is one step long, then presses that
 * control and expects the dance to end completed.
 */
package com.garnelia.gallifreyslegacy.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.api.event.TardisFlightDanceEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisPortalsLinkedEvent;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.power.TardisPowerApi;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.portal.DoorwayPortalsTest;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Events a game action posts: the doorway portals' link state, and a flight dance danced to its end. */
class TardisPortalsAndDanceEventsTest {
    /**
     * A fresh directory from JUnit for each test, used as the ship's world.
     */
    @TempDir
    Path world;

    @Test
    void openingTheDoorsPostsPortalsLinkedOnceAndClosingPostsUnlinked() throws Exception {
        // The fake entry is added before the ship is placed; the helper's portal availability
        // state is reset here and again after the entry is removed.
        LoadingModList.get().addMod("imm_ptl", "1", null);
        DoorwayPortalsTest.forgetPortalAvailability();
        try (TestShip t = TestShip.place(world)) {
            List<TardisPortalsLinkedEvent> links = t.listen(TardisPortalsLinkedEvent.class);
            TardisData data = TardisSavedData.get(t.server.overworld()).get(t.id).orElseThrow();
            DoorwayPortalsTest.useDoor(t.host, t.pilot, data);
            // Twenty ticks after opening, exactly one Linked event has been posted, for this ship.
            t.host.tick(20);
            assertEquals(1, links.size(), "posted on the change only");
            assertTrue(links.get(0).isLinked());
            assertEquals(t.id, links.get(0).getTardis().id());

            DoorwayPortalsTest.useDoor(t.host, t.pilot, data);
            // Closing waits out the door animation plus twenty ticks before the unlink is
            // expected.
            t.host.tick(TardisPortalManager.DOOR_ANIMATION_TICKS + 20);
            assertEquals(2, links.size());
            assertTrue(!links.get(1).isLinked());
        } finally {
            // The entry is removed from both the id map and the file list by reflection, so later
            // tests do not see the mod as loaded.
            LoadingModList list = LoadingModList.get();
            ((Map<?, ?>) DoorwayPortalsTest.field(LoadingModList.class, "filesByModId").get(list)).remove("imm_ptl");
            ((List<?>) DoorwayPortalsTest.field(LoadingModList.class, "files").get(list)).removeIf(f -> ((ModFileInfo) f).getMods().stream().anyMatch(m -> m.getModId().equals("imm_ptl")));
            DoorwayPortalsTest.forgetPortalAvailability();
        }
    }

    @Test
    void aDanceStepPressedOnTheConsolePostsStepAndFinishingTheDancePostsEndedCompleted() throws Exception {
        try (TestShip t = TestShip.place(world)) {
            List<TardisFlightDanceEvent.Started> started = t.listen(TardisFlightDanceEvent.Started.class);
            List<TardisFlightDanceEvent.Step> steps = t.listen(TardisFlightDanceEvent.Step.class);
            List<TardisFlightDanceEvent.Ended> ended = t.listen(TardisFlightDanceEvent.Ended.class);
            TardisData data = TardisSavedData.get(t.server.overworld()).get(t.id).orElseThrow();
            // Flight begins with full pools and a set destination; the dance is awaited below.
            TardisPowerApi.fillAll(t.server, t.id);
            TardisFlightApi.setDestination(t.server, t.id, WorldLocation.of(Level.OVERWORLD, new BlockPos(20, 64, 20)));
            assertTrue(TardisFlightApi.beginFlight(t.server, t.id).isOk());
            // Only the direction control is left whole, so the dance that comes up wants it alone.
            for (ConsoleControlId id : ConsoleControlId.values()) {
                if (id != ConsoleControlId.DIRECTION) data.damageFlightDanceControl(id.getSerializedName());
            }
            // Up to 400 ticks for the dance to start.
            for (int i = 0; i < 400 && started.isEmpty(); i++) t.host.tick();
            assertEquals(1, started.size());

            // The press goes through the console as the pilot, as a player click would.
            Outcome<Void> press = Gallifrey.tardises().get(t.server, t.id).orElseThrow().console()
                    .press("direction", Click.PRIMARY, ActionSource.player(t.pilot));
            assertTrue(press instanceof Outcome.Ok, press.toString());
            assertEquals(1, steps.size());
            // The step event's dance lists direction first; one press both steps and finishes it,
            // ending COMPLETED with the same dance id.
            assertEquals("direction", steps.get(0).getDance().steps().get(0));
            assertEquals(1, ended.size());
            assertEquals(TardisFlightDanceEvent.Ended.Reason.COMPLETED, ended.get(0).getReason());
            assertEquals(started.get(0).getDance().id(), ended.get(0).getDance().id());
            // The ship's stored dance id then reads NONE.
            assertEquals("NONE", data.flightDanceId());
        }
    }
}
