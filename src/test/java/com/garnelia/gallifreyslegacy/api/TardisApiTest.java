/*
 * Covers the TardisApi facade on the placed test ship: reading a TardisHandle, swapping the
 * exterior, rebuilding or setting the interior, and the rule that open doors block locking. Tests
 * record change events with t.listen and check that failed calls post none. The exterior test
 * registers a test exterior type and unregisters it in finally, so the registry is left as it was
 * found.
 */
package com.garnelia.gallifreyslegacy.api;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.event.TardisExteriorChangedEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisInteriorRebuiltEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisLockChangedEvent;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;
import com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class TardisApiTest extends PlacedShipTest {
    @Test
    void queriesFindThePlacedTardisAndReadLiveData() {
        TardisHandle handle = TardisApi.getTardis(t.server, t.id).orElseThrow();
        assertEquals(t.pilot.getUUID(), handle.owner());
        assertEquals(Level.OVERWORLD, handle.exteriorDimension());
        assertEquals(TestShip.SHELL, handle.exteriorPos());
        assertNotNull(handle.interiorDimension());
        assertEquals(List.of(t.id), TardisApi.getAllTardises(t.server).stream().map(TardisHandle::id).toList());
        assertTrue(TardisApi.getTardis(t.server, UUID.randomUUID()).isEmpty());
        assertTrue(TardisApi.setName(t.server, t.id, "Sexy"));
        // The handle was fetched before the rename and already shows the new name, so it reads the
        // ship's current data rather than a snapshot.
        assertEquals("Sexy", handle.name(), "the handle reads the live data");
    }

    @Test
    void setExteriorSwapsTheShellAndPostsExteriorChanged() {
        ResourceLocation police = TardisMod.id("exteriors/test_police_box");
        TardisApi.exteriorBuilder(police).register();
        try {
            List<TardisExteriorChangedEvent> seen = t.listen(TardisExteriorChangedEvent.class);
            ResourceLocation before = TardisApi.getTardis(t.server, t.id).orElseThrow().exteriorType();
            // An exterior id that was never registered returns false and posts no event.
            assertFalse(TardisApi.setExterior(t.server, t.id, TardisMod.id("exteriors/unknown")));
            assertTrue(seen.isEmpty());
            assertTrue(TardisApi.setExterior(t.server, t.id, police));
            assertEquals(police, TardisApi.getTardis(t.server, t.id).orElseThrow().exteriorType());
            assertEquals(1, seen.size());
            assertEquals(before, seen.get(0).getPrevious());
            assertEquals(police, seen.get(0).getNext());
            assertEquals(t.id, seen.get(0).getTardis().id());
        } finally {
            TardisExteriorRegistry.unregister(police);
        }
    }

    @Test
    void setAndRebuildInteriorRepopulateAndPostInteriorRebuilt() {
        List<TardisInteriorRebuiltEvent> seen = t.listen(TardisInteriorRebuiltEvent.class);
        ResourceLocation classic = TardisApi.getTardis(t.server, t.id).orElseThrow().interiorType();
        // Rebuilding keeps the current interior type, so the event shows the same id as previous
        // and next, and the populate outcome is SCHEMATIC.
        InteriorPopulateResult rebuilt = TardisApi.rebuildInterior(t.server, t.id).orElseThrow();
        assertEquals(InteriorPopulateOutcome.SCHEMATIC, rebuilt.outcome());
        assertEquals(1, seen.size());
        assertEquals(classic, seen.get(0).getPrevious());
        assertEquals(classic, seen.get(0).getNext());
        // Setting interiors/none returns empty and posts no further event.
        assertTrue(TardisApi.setInterior(t.server, t.id, TardisMod.id("interiors/none")).isEmpty());
        assertEquals(1, seen.size());
    }

    @Test
    void openDoorsBlockLockingUntilClosed() {
        List<TardisLockChangedEvent> locks = t.listen(TardisLockChangedEvent.class);
        assertFalse(TardisApi.areAnyDoorsOpen(t.server, t.id));
        assertTrue(TardisPortalApi.setDoorOpen(t.server, t.id, DoorLeaf.BOTH, true).isOk());
        assertTrue(TardisExteriorBlock.anyDoorOpen(t.server.overworld().getBlockState(TestShip.SHELL)));
        assertTrue(TardisApi.areAnyDoorsOpen(t.server, t.id));

        // setLocked returns empty while a leaf is open; after closeAllDoors it returns the new
        // state, and exactly one lock event reports the change from unlocked to locked.
        assertTrue(TardisApi.setLocked(t.server, t.id, true).isEmpty(), "locking refused with a door open");
        TardisApi.closeAllDoors(t.server, t.id);
        assertFalse(TardisApi.areAnyDoorsOpen(t.server, t.id));
        assertEquals(Optional.of(true), TardisApi.setLocked(t.server, t.id, true), "returns the new locked state");
        assertEquals(1, locks.size());
        assertFalse(locks.get(0).wasLocked());
        assertTrue(locks.get(0).isLocked());
        assertTrue(TardisApi.getTardis(t.server, t.id).orElseThrow().locked());
    }
}
