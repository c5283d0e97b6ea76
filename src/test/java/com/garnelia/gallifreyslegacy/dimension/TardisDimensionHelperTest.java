/*
 * Checks the interior levels made for each ship. In the default mode each ship gets its own level,
 * named from its id and built from the mod's interior dimension type. In shared mode a new ship
 * goes to the fallback level and still gets its door and console. The classic room's floor, walls
 * and ceiling are checked once the interior is filled.
 */
package com.garnelia.gallifreyslegacy.dimension;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;
import com.garnelia.gallifreyslegacy.registry.ModDimensions;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Interior dimensions: one level per TARDIS, built from the mod's dimension type, with the classic room placed in it. */
class TardisDimensionHelperTest {
    @TempDir
    Path world;

    @Test
    void eachTardisGetsItsOwnInteriorLevelOfTheInteriorDimensionType() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        // The level id is "tardis_" plus the ship's UUID without hyphens, so a UUID starting
        // 123e4567-e89b gives tardis_123e4567e89b and so on.
        assertEquals(TardisMod.id("tardis_" + data.id().toString().replace("-", "")), data.interiorDimension().location());
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        assertTrue(TardisDimensionHelper.isInteriorDimension(data.interiorDimension()));
        // The mod's dimension type is looked up by id, and the interior's height and minimum build
        // height must match it.
        var type = host.server.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE)
                .get(ResourceKey.create(Registries.DIMENSION_TYPE, TardisMod.id("tardis_interior_type")));
        assertNotNull(type);
        assertEquals(type.height(), interior.getHeight());
        assertEquals(type.minY(), interior.getMinBuildHeight());
    }

    @Test
    void sharedDimensionModeGivesANewTardisItsDoorAndConsole() throws Exception {
        GameHost host = GameHost.start(world);
        // The setting is process-wide, so the finally block restores per-player dimensions.
        TardisConfig.UNIQUE_DIMENSION_PER_PLAYER.set(false);
        try {
            ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
            TardisData data = TestShip.place(host, owner);
            // In shared mode the interior is the fallback level rather than a level made for this
            // ship.
            assertEquals(ModDimensions.TARDIS_FALLBACK_LEVEL, data.interiorDimension());
            ServerLevel interior = host.server.getLevel(data.interiorDimension());
            assertTrue(interior.getBlockState(data.interiorDoorPos()).is(ModBlocks.TARDIS_INTERIOR_DOOR.get()));
            // The door is checked right after placement, but the console anchor is only checked
            // after one more tick.
            host.tick();
            assertNotNull(data.consoleAnchor());
            assertTrue(interior.getBlockState(data.consoleAnchor()).is(ModBlocks.TARDIS_CONSOLE.get()));
        } finally {
            TardisConfig.UNIQUE_DIMENSION_PER_PLAYER.set(true);
        }
    }

    @Test
    void theClassicRoomHasItsFloorWallsAndCeilingOnceTheInteriorIsPopulated() throws Exception {
        GameHost host = GameHost.start(world);
        TardisData data = TestShip.place(host, host.join("Owner", new BlockPos(0, 64, 0), true));
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        // The bounds carry a 2-block pad around the placed room.
        BoundingBox b = TardisDimensionHelper.interiorSchematicBounds(interior, data);
        // Shrinking the bounds by 2 on every side gives the room's own box.
        BoundingBox room = new BoundingBox(b.minX() + 2, b.minY() + 2, b.minZ() + 2, b.maxX() - 2, b.maxY() - 2, b.maxZ() - 2);
        // The floor is at room.minY and the ceiling at room.maxY, each checked one block in from a
        // corner. The walls are checked 2 blocks above the floor on the minX and maxZ faces.
        assertEquals(Blocks.SPRUCE_PLANKS, interior.getBlockState(new BlockPos(room.minX() + 1, room.minY(), room.minZ() + 1)).getBlock());
        assertEquals(Blocks.SPRUCE_PLANKS, interior.getBlockState(new BlockPos(room.maxX() - 1, room.maxY(), room.maxZ() - 1)).getBlock());
        assertEquals(Blocks.STONE_BRICKS, interior.getBlockState(new BlockPos(room.minX(), room.minY() + 2, room.minZ() + 2)).getBlock());
        assertEquals(Blocks.STONE_BRICKS, interior.getBlockState(new BlockPos(room.maxX() - 2, room.minY() + 2, room.maxZ())).getBlock());
    }
}
