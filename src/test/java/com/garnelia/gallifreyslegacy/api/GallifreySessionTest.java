/*
 * Exercises the Gallifrey session API on the placed test ship: looking ships up by id, server and
 * owner, renaming through a Tardis object with Before/After events and vetoes, opening, closing,
 * locking and unlinking doors, an add-on flight-cost hook, and placing and removing a second ship.
 * Each test acts through a Tardis fetched by ship() or returned by Gallifrey.place. It then checks
 * the result through TardisApi, TardisFlightApi, the world's block states or the recorded events.
 */
package com.garnelia.gallifreyslegacy.api;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.event.TardisDestroyedEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisPortalsLinkedEvent;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.Hooks;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.ShipEvents;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.console.TestShip;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class GallifreySessionTest extends PlacedShipTest {
    static final ResourceLocation ADDON = ResourceLocation.fromNamespaceAndPath("testaddon", "hook");
    /**
     * Looks up the test ship by server and id; orElseThrow fails the test if the ship cannot be
     * found.
     */
    private Tardis ship() {
        return Gallifrey.tardises().get(t.server, t.id).orElseThrow();
    }

    @Test
    void lookupFindsTheTardisByIdServerAndOwner() {
        // owned finds the ship through its owning player, and all must list only the one placed
        // ship.
        assertEquals(t.id, Gallifrey.tardises().owned(t.pilot).orElseThrow().id());
        assertEquals(List.of(t.id), Gallifrey.tardises().all(t.server).stream().map(Tardis::id).toList());
        assertTrue(Gallifrey.tardises().get(t.server, UUID.randomUUID()).isEmpty());
        assertTrue(Gallifrey.exteriors().contains(ship().exterior()));
    }

    @Test
    void sessionMutatorsRunAndABeforeListenerVetoesThem() {
        Tardis ship = ship();
        List<ShipEvents.NameAfter> after = t.listen(ShipEvents.NameAfter.class);
        // An addon source is carried into the NameAfter event, so listeners can tell which add-on
        // made the change.
        assertTrue(ship.setName("Bad Wolf", ActionSource.addon(ADDON)).succeeded());
        assertEquals("Bad Wolf", TardisApi.getTardis(t.server, t.id).orElseThrow().name());
        assertEquals(ADDON, after.get(0).source().addon());

        // Registered on the NeoForge bus and unregistered in finally; calling veto with ADDON
        // names the add-on as the vetoer.
        java.util.function.Consumer<ShipEvents.NameBefore> veto = e -> e.veto(ADDON);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(ShipEvents.NameBefore.class, veto);
        try {
            Outcome<Void> vetoed = ship.setName("Other", ActionSource.player(t.pilot));
            // A veto yields an Outcome.Vetoed that carries the vetoing id, compared by value;
            // afterwards the name is still Bad Wolf and no second NameAfter was posted.
            assertEquals(new Outcome.Vetoed<Void>(ADDON), vetoed);
        } finally {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(veto);
        }
        assertEquals("Bad Wolf", TardisApi.getTardis(t.server, t.id).orElseThrow().name());
        assertEquals(1, after.size());
    }

    @Test
    void doorsOpenCloseAndUnlinkAnnouncesPortals() {
        List<TardisPortalsLinkedEvent> linked = t.listen(TardisPortalsLinkedEvent.class);
        Tardis.Doors doors = ship().doors();
        ActionSource source = ActionSource.addon(ADDON);
        assertTrue(doors.setOpen(DoorLeaf.BOTH, true, source).succeeded());
        assertTrue(doors.anyOpen());
        assertTrue(TardisExteriorBlock.anyDoorOpen(t.server.overworld().getBlockState(TestShip.SHELL)));
        // Locking fails while any leaf is open; after close it succeeds.
        assertFalse(doors.lock(true, source).succeeded(), "cannot lock with a door open");
        assertTrue(doors.close(source).succeeded());
        assertFalse(doors.anyOpen());
        assertTrue(doors.lock(true, source).succeeded());

        // unlink returns Ok(false) and posts exactly one TardisPortalsLinkedEvent whose isLinked
        // is false.
        assertEquals(new Outcome.Ok<>(false), doors.unlink(source));
        assertEquals(1, linked.size());
        assertFalse(linked.get(0).isLinked());
    }

    @Test
    void flightCostHookChangesTheEstimate() {
        TardisFlightApi.setDestination(t.server, t.id, WorldLocation.of(Level.OVERWORLD, new BlockPos(20, 64, 20)));
        double base = TardisFlightApi.estimateFlightCost(t.server, t.id);
        // The hook doubles whatever cost it receives, so the estimate must be exactly twice the
        // base; once the hook is unregistered, the estimate returns to the base.
        Hooks.get().flightCost(ADDON, (ship, source, dest, cost) -> cost * 2);
        try {
            assertEquals(base * 2, TardisFlightApi.estimateFlightCost(t.server, t.id), 1e-9);
        } finally {
            Hooks.FLIGHT_COST.unregister(ADDON);
        }
        assertEquals(base, TardisFlightApi.estimateFlightCost(t.server, t.id), 1e-9);
    }

    @Test
    void placeAndRemoveASecondTardis() {
        List<TardisDestroyedEvent> destroyed = t.listen(TardisDestroyedEvent.class);
        BlockPos at = new BlockPos(10, 64, 10);
        Outcome<Tardis> placed = Gallifrey.place(t.server.overworld(), at, Direction.NORTH, false, t.pilot, null, false);
        // If placing fails, the assertion message carries the outcome's text.
        Tardis second = placed.value().orElseThrow(() -> new AssertionError(placed.toString()));
        assertNotEquals(t.id, second.id());
        assertTrue(t.server.overworld().getBlockState(at).getBlock() instanceof TardisExteriorBlock);
        assertEquals(2, Gallifrey.tardises().all(t.server).size());

        assertTrue(second.remove(ActionSource.player(t.pilot)).succeeded());
        // One tick passes after remove, before the world block, the destroyed event and the lookup
        // are checked.
        t.host.tick();
        assertFalse(t.server.overworld().getBlockState(at).getBlock() instanceof TardisExteriorBlock);
        assertTrue(destroyed.stream().anyMatch(e -> e.getTardis().id().equals(second.id())));
        assertTrue(Gallifrey.tardises().get(t.server, second.id()).isEmpty());
    }
}
