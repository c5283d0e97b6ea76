/*
 * Checks the doorway and spawn facades against the ship PlacedShipTest provides. The doorway test
 * walks one ship from MAIN to TUCKED and back, showing that a player inside the interior or a
 * registered DoorwayModePolicy refuses the switch, and that TUCKED places a porch block in the
 * interior which ensureVestibule rebuilds. The spawn test runs placeExterior through each refusal
 * it names by message, then one forced placement that posts TardisCreatedEvent, then
 * removeExterior, which refuses the guest and a null player but lets the pilot remove the ship.
 */
package com.garnelia.gallifreyslegacy.api;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.doorway.DoorwayMode;
import com.garnelia.gallifreyslegacy.api.doorway.TardisDoorwayApi;
import com.garnelia.gallifreyslegacy.api.event.TardisCreatedEvent;
import com.garnelia.gallifreyslegacy.api.spawn.TardisSpawnApi;
import com.garnelia.gallifreyslegacy.api.spi.DoorwayModePolicy;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The doorway facade (main/tucked porch) and the spawn facade's placement rules, as an add-on calls them. */
class TardisDoorwaySpawnApiTest extends PlacedShipTest {
    @Test
    void tuckedModeBuildsAPorchAndIsRefusedWhileOccupiedOrByAPolicy() {
        assertEquals(DoorwayMode.MAIN, TardisDoorwayApi.getMode(t.server, t.id));
        // In MAIN mode there is no porch, so vestibulePos is null and ensureVestibule is refused.
        assertNull(TardisDoorwayApi.vestibulePos(t.server, t.id));
        assertEquals("main", TardisDoorwayApi.ensureVestibule(t.server, t.id).message());

        TardisHandle handle = TardisApi.getTardis(t.server, t.id).orElseThrow();
        ServerLevel interior = t.server.getLevel(handle.interiorDimension());
        BlockPos door = handle.interiorDoorPos();
        // Three blocks past the interior door in the interior dimension counts as inside, which
        // blocks the switch to TUCKED.
        t.pilot.teleportTo(interior, door.getX() + 0.5, door.getY(), door.getZ() + 3.5, 0f, 0f);
        assertTrue(TardisDoorwayApi.anyPlayerInsideInterior(t.server, t.id));
        assertEquals("occupied", TardisDoorwayApi.setMode(t.server, t.id, DoorwayMode.TUCKED).message());
        // Moving the pilot back to the overworld clears occupancy before the policy is tried.
        t.pilot.teleportTo(t.server.overworld(), 0.5, 64, 0.5, 0f, 0f);
        assertFalse(TardisDoorwayApi.anyPlayerInsideInterior(t.server, t.id));

        ResourceLocation id = TardisMod.id("test/no_porch");
        // Allows any change except one into TUCKED; the cast picks DoorwayModePolicy for the
        // lambda.
        TardisExtensions.DOORWAY_POLICIES.register(id, (DoorwayModePolicy) (server, tardis, from, to) -> to != DoorwayMode.TUCKED);
        try {
            assertEquals("denied", TardisDoorwayApi.setMode(t.server, t.id, DoorwayMode.TUCKED).message());
            assertEquals(DoorwayMode.MAIN, TardisDoorwayApi.getMode(t.server, t.id));
        } finally {
            // The policy registry is global, so the policy is removed even when an assertion
            // fails.
            TardisExtensions.DOORWAY_POLICIES.unregister(id);
        }

        // Unoccupied and with no policy, the switch succeeds and puts an exterior block in the
        // interior as the porch.
        assertTrue(TardisDoorwayApi.setMode(t.server, t.id, DoorwayMode.TUCKED).isOk());
        assertEquals(DoorwayMode.TUCKED, TardisDoorwayApi.getMode(t.server, t.id));
        BlockPos porch = TardisDoorwayApi.vestibulePos(t.server, t.id);
        assertNotNull(porch);
        assertTrue(interior.getBlockState(porch).getBlock() instanceof TardisExteriorBlock);
        // The porch is removed by hand so ensureVestibule has something to rebuild in TUCKED mode.
        interior.removeBlock(porch, false);
        assertTrue(TardisDoorwayApi.ensureVestibule(t.server, t.id).isOk());
        assertTrue(interior.getBlockState(porch).getBlock() instanceof TardisExteriorBlock, "ensure repairs the porch");

        assertTrue(TardisDoorwayApi.setMode(t.server, t.id, DoorwayMode.MAIN).isOk());
        assertEquals(DoorwayMode.MAIN, TardisDoorwayApi.getMode(t.server, t.id));
    }

    @Test
    void placeExteriorChecksFacingForceTypeAndSupportAndPostsCreated() {
        List<TardisCreatedEvent> created = t.listen(TardisCreatedEvent.class);
        ServerLevel level = t.server.overworld();
        ServerPlayer guest = t.host.join("Guest", new BlockPos(12, 64, 8), false);
        BlockPos at = new BlockPos(12, 64, 12);
        // Each of the next calls is refused by a different check, named by its message: UP is no
        // valid facing, the guest may not force, and the type id is unknown.
        assertEquals("facing", TardisSpawnApi.placeExterior(level, at, Direction.UP, false, guest, null).message());
        assertEquals("not_permitted", TardisSpawnApi.placeExterior(level, at, Direction.NORTH, false, guest, null, true).message());
        assertEquals("unknown_exterior", TardisSpawnApi.placeExterior(level, at, Direction.NORTH, false, guest, TardisMod.id("exteriors/nope")).message());
        // Four blocks up with nothing beneath is unsupported without force.
        assertEquals("unsupported", TardisSpawnApi.placeExterior(level, at.above(4), Direction.NORTH, false, guest, null).message());
        level.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        assertEquals("blocked", TardisSpawnApi.placeExterior(level, at, Direction.NORTH, false, t.pilot, null, true).message(),
                "force skips clearance and support, not a solid block in the way");
        // No refused call posted a Created event.
        assertTrue(created.isEmpty());

        at = at.above(4);
        // Forced by the pilot four blocks up, with a null type, the placement succeeds.
        TardisHandle forced = TardisSpawnApi.placeExterior(level, at, Direction.NORTH, false, t.pilot, null, true).value().orElseThrow();
        assertEquals(TardisMod.id("exteriors/factory"), forced.exteriorType(), "the type defaults to the factory shell");
        assertEquals(at, forced.exteriorPos());
        assertTrue(level.getBlockState(at).getBlock() instanceof TardisExteriorBlock);
        assertEquals(1, created.size());
        assertEquals(forced.id(), created.get(0).getTardis().id());
        assertSame(t.pilot, created.get(0).getPlacer());

        assertEquals("not_permitted", TardisSpawnApi.removeExterior(t.server, forced.id(), guest).message());
        assertEquals("not_permitted", TardisSpawnApi.removeExterior(t.server, forced.id(), null).message());
        assertTrue(TardisSpawnApi.removeExterior(t.server, forced.id(), t.pilot).isOk());
        // One tick later the exterior block is gone and the ship can no longer be found.
        t.host.tick();
        assertFalse(level.getBlockState(at).getBlock() instanceof TardisExteriorBlock);
        assertTrue(TardisApi.getTardis(t.server, forced.id()).isEmpty());
    }
}
