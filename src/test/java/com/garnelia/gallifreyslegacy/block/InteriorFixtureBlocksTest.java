package com.garnelia.gallifreyslegacy.block;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorPortalFrameBlockEntity;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The portal frame, display screen, flight lamp and cabin fire blocks in a running world. */
class InteriorFixtureBlocksTest {
    @TempDir
    Path world;

    @Test
    void fixtureBlocksKeepTheirStatesAndThePortalFrameFollowsItsTardis() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        ServerLevel level = host.server.overworld();

        // The display screen is placed from its item facing the player (who looks south).
        host.hold(owner, "gallifreys_legacy:tardis_display_screen");
        host.use(owner, new BlockPos(5, 63, 5), Direction.UP);
        assertEquals(Direction.NORTH, level.getBlockState(new BlockPos(5, 64, 5)).getValue(TardisDisplayScreenBlock.FACING));

        // The flight lamp's LEVEL is its light, clamped to 0..15.
        BlockPos lamp = TardisFlightLamp.update(level, null, new BlockPos(8, 66, 8), 40);
        assertEquals(15, level.getBlockState(lamp).getValue(TardisFlightLampBlock.LEVEL));
        assertEquals(15, level.getBlockState(lamp).getLightEmission());
        TardisFlightLamp.clear(level, lamp);
        assertTrue(level.getBlockState(lamp).isAir());

        // Cabin fire stays on a sturdy floor and goes out when the floor is removed.
        BlockPos fire = new BlockPos(-5, 64, -5);
        level.setBlock(fire, ModBlocks.CABIN_FIRE.get().defaultBlockState(), 3);
        assertTrue(level.getBlockState(fire).is(ModBlocks.CABIN_FIRE.get()));
        level.setBlock(fire.below(), Blocks.AIR.defaultBlockState(), 3);
        assertTrue(level.getBlockState(fire).isAir());

        // The portal frame holds its facing and, once bound, its ticker copies the TARDIS's exterior type.
        BlockPos frame = new BlockPos(10, 64, 10);
        level.setBlock(frame, ModBlocks.TARDIS_INTERIOR_PORTAL_FRAME.get().defaultBlockState()
                .setValue(TardisInteriorPortalFrameBlock.FACING, Direction.EAST), 3);
        assertEquals(Direction.EAST, level.getBlockState(frame).getValue(TardisInteriorPortalFrameBlock.FACING));
        TardisInteriorPortalFrameBlockEntity be = (TardisInteriorPortalFrameBlockEntity) level.getBlockEntity(frame);
        be.setTardisId(data.id());
        host.tick(20);
        assertEquals(data.exteriorType(), be.exteriorType());
    }

    @Test
    void thePortalFrameUpdateTagCarriesADoorAlignmentSetBackToZero() throws Exception {
        GameHost host = GameHost.start(world);
        ServerLevel level = host.server.overworld();
        BlockPos frame = new BlockPos(10, 64, 10);
        level.setBlock(frame, ModBlocks.TARDIS_INTERIOR_PORTAL_FRAME.get().defaultBlockState(), 3);
        TardisInteriorPortalFrameBlockEntity be = (TardisInteriorPortalFrameBlockEntity) level.getBlockEntity(frame);
        // The client's copy of the frame, kept up to date from the server's update tags.
        TardisInteriorPortalFrameBlockEntity client = new TardisInteriorPortalFrameBlockEntity(frame, be.getBlockState());
        be.setDoorAlign(2);
        client.handleUpdateTag(be.getUpdateTag(level.registryAccess()), level.registryAccess());
        assertEquals(2, client.doorAlign());
        be.setDoorAlign(0);
        client.handleUpdateTag(be.getUpdateTag(level.registryAccess()), level.registryAccess());
        assertEquals(0, client.doorAlign());
        assertEquals(be.geoVariant(), client.geoVariant());
    }
}
