/*
 * Drives a started GameHost server through player actions to check two placeable blocks: the door
 * inserter and the console are placed from held items onto the floor at y 63, and their
 * block-state properties are read back. The inserter test then makes an empty-handed sneaking
 * click on the placed block. The console test removes the block and uses proxies to count proxy
 * blocks in a fixed box before and after.
 */
package com.garnelia.gallifreyslegacy.block;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Placing the door inserter (and cycling its alignment) and the console (with its proxy cells). */
class AuthoringAndConsoleBlocksTest {
    @TempDir
    Path world;

    @Test
    void theInserterFacesThePlayerAndASneakClickCyclesItsAlignment() throws Exception {
        GameHost host = GameHost.start(world);
        // The player stands at z 0 and the block goes in at z 3, south of them, so a FACING of
        // NORTH means the block looks back at the player.
        ServerPlayer p = host.join("Builder", new BlockPos(0, 64, 0), true);
        host.hold(p, "gallifreys_legacy:tardis_door_inserter");
        // Clicking the UP face of the floor block at y 63 puts the inserter in the cell above,
        // which is why the state is read at y 64.
        host.use(p, new BlockPos(0, 63, 3), Direction.UP);
        ServerLevel level = host.server.overworld();
        BlockPos at = new BlockPos(0, 64, 3);
        assertEquals(Direction.NORTH, level.getBlockState(at).getValue(TardisDoorInserterBlock.FACING));
        assertEquals(0, level.getBlockState(at).getValue(TardisDoorInserterBlock.ALIGN));
        // The hand is emptied so the sneaking click reaches the block itself; its ALIGN value must
        // step from 0 to 1.
        host.hold(p, "air");
        p.setShiftKeyDown(true);
        host.use(p, at, Direction.NORTH);
        assertEquals(1, level.getBlockState(at).getValue(TardisDoorInserterBlock.ALIGN));
    }

    @Test
    void aPlacedConsoleFillsItsProxyCellsAndBreakingItClearsThem() throws Exception {
        GameHost host = GameHost.start(world);
        // Joining six blocks north of the console cell makes NORTH the expected facing.
        ServerPlayer p = host.join("Builder", new BlockPos(0, 64, -6), true);
        host.hold(p, "gallifreys_legacy:tardis_console");
        host.use(p, new BlockPos(0, 63, 0), Direction.UP);
        ServerLevel level = host.server.overworld();
        BlockPos console = new BlockPos(0, 64, 0);
        assertTrue(level.getBlockState(console).is(ModBlocks.TARDIS_CONSOLE.get()));
        assertEquals(Direction.NORTH, level.getBlockState(console).getValue(TardisConsoleBlock.FACING));
        assertTrue(proxies(level, console) > 0);
        // The block is removed directly, with no player and no drops, so the proxies must be
        // cleared by the console's own removal handling.
        level.removeBlock(console, false);
        assertEquals(0, proxies(level, console));
    }

    /**
     * Counts proxy blocks in the closed box x and z from -3 to 3 and y from 0 to 7 around the
     * console, that is 7 by 8 by 7 = 392 cells; both corners are included.
     */
    private static int proxies(ServerLevel level, BlockPos c) {
        int n = 0;
        for (BlockPos q : BlockPos.betweenClosed(c.offset(-3, 0, -3), c.offset(3, 7, 3))) {
            if (level.getBlockState(q).is(ModBlocks.TARDIS_CONSOLE_PROXY.get())) n++;
        }
        return n;
    }
}
