package com.garnelia.gallifreyslegacy.block;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.console.TestShip;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The interior door's own click paths, from inside: the door block, the crosshair, a nearby block; and the lock. */
class TardisInteriorDoorTest {
    @TempDir
    Path world;

    /** Stands the player one block in front of the interior door, looking straight at its middle. */
    private static Direction faceDoor(TestShip ship, ServerPlayer player) {
        BlockPos door = ship.data.interiorDoorPos();
        Direction facing = ship.interior.getBlockState(door).getValue(TardisInteriorDoorBlock.FACING);
        BlockPos spot = door.relative(facing);
        player.teleportTo(ship.interior, spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, facing.getOpposite().toYRot(), 0F);
        return facing;
    }

    private static boolean open(TestShip ship) {
        BlockState inner = ship.interior.getBlockState(ship.data.interiorDoorPos());
        BlockState shell = ship.host.server.overworld().getBlockState(ship.data.exteriorPos());
        assertEquals(inner.getValue(TardisInteriorDoorBlock.OPEN_LEFT), shell.getValue(TardisExteriorBlock.OPEN_LEFT), "shell mirrors the interior");
        return inner.getValue(TardisInteriorDoorBlock.OPEN_LEFT) && inner.getValue(TardisInteriorDoorBlock.OPEN_RIGHT);
    }

    @Test
    void clicksFromInsideToggleBothDoorsByEveryPath() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        Direction facing = faceDoor(ship, pilot);
        BlockPos door = ship.data.interiorDoorPos();

        // A capacitor is neither a key nor a block: the door block's own use takes the click.
        ship.host.hold(pilot, "gallifreys_legacy:artron_capacitor");
        ship.host.use(pilot, door, facing);
        assertTrue(open(ship));

        // An empty hand on the floor in front: the crosshair finds the doorway and shuts it.
        ship.host.tick(13);
        ship.host.hold(pilot, "air");
        ship.host.use(pilot, door.relative(facing).below(), Direction.UP);
        assertFalse(open(ship));

        // A capacitor on the floor beside the door: the click is forwarded to the door whose panel the ray hits.
        ship.host.tick(13);
        ship.host.hold(pilot, "gallifreys_legacy:artron_capacitor");
        ship.host.use(pilot, door.relative(facing).below(), Direction.UP);
        assertTrue(open(ship));
    }

    @Test
    void theDoorUpdateTagCarriesADoorAlignmentSetBackToZero() throws Exception {
        TestShip ship = TestShip.place(world);
        TardisInteriorDoorBlockEntity be = (TardisInteriorDoorBlockEntity) ship.interior.getBlockEntity(ship.data.interiorDoorPos());
        // The client's copy of the door, kept up to date from the server's update tags.
        TardisInteriorDoorBlockEntity client = new TardisInteriorDoorBlockEntity(be.getBlockPos(), be.getBlockState());
        be.setDoorAlign(2);
        client.handleUpdateTag(be.getUpdateTag(ship.interior.registryAccess()), ship.interior.registryAccess());
        be.setDoorAlign(0);
        client.handleUpdateTag(be.getUpdateTag(ship.interior.registryAccess()), ship.interior.registryAccess());
        assertEquals(0, client.doorAlign());
    }

    @Test
    void aLockedInteriorDoorTurnsAwayAPlayerWithoutAKey() throws Exception {
        TestShip ship = TestShip.place(world);
        ship.host.command(ship.pilot, "/tardis lock");
        ServerPlayer stranger = ship.host.join("Stranger", new BlockPos(0, 64, -5), false);
        Direction facing = faceDoor(ship, stranger);
        ship.host.hold(stranger, "gallifreys_legacy:artron_capacitor");
        ship.host.use(stranger, ship.data.interiorDoorPos(), facing);
        assertFalse(open(ship));
        assertTrue(TestShip.heard(stranger, "message.locked"), stranger.received.toString());
    }
}
