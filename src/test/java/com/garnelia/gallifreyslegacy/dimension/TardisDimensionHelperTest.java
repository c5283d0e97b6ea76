package com.garnelia.gallifreyslegacy.dimension;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisExteriorTest;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Interior dimensions: one level per TARDIS, built from the mod's dimension type. */
class TardisDimensionHelperTest {
    @TempDir
    Path world;

    @Test
    void eachTardisGetsItsOwnInteriorLevelOfTheInteriorDimensionType() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TardisExteriorTest.place(host, owner);
        assertEquals(TardisMod.id("tardis_" + data.id().toString().replace("-", "")), data.interiorDimension().location());
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        assertTrue(TardisDimensionHelper.isInteriorDimension(data.interiorDimension()));
        var type = host.server.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE)
                .get(ResourceKey.create(Registries.DIMENSION_TYPE, TardisMod.id("tardis_interior_type")));
        assertNotNull(type);
        assertEquals(type.height(), interior.getHeight());
        assertEquals(type.minY(), interior.getMinBuildHeight());
    }

    @Test
    void sharedDimensionModeGivesANewTardisItsDoorAndConsole() throws Exception {
        TardisConfig.UNIQUE_DIMENSION_PER_PLAYER.set(false);
        try {
            GameHost host = GameHost.start(world);
            ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
            TardisData data = TardisExteriorTest.place(host, owner);
            assertEquals(ModDimensions.TARDIS_FALLBACK_LEVEL, data.interiorDimension());
            ServerLevel interior = host.server.getLevel(data.interiorDimension());
            assertTrue(interior.getBlockState(data.interiorDoorPos()).is(ModBlocks.TARDIS_INTERIOR_DOOR.get()));
            host.tick();
            assertNotNull(data.consoleAnchor());
            assertTrue(interior.getBlockState(data.consoleAnchor()).is(ModBlocks.TARDIS_CONSOLE.get()));
        } finally {
            TardisConfig.UNIQUE_DIMENSION_PER_PLAYER.set(true);
        }
    }
}
