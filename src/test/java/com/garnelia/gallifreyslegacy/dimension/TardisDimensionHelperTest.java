package com.garnelia.gallifreyslegacy.dimension;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;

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
        TardisData data = TestShip.place(host, owner);
        assertEquals(TardisMod.id("tardis_" + data.id().toString().replace("-", "")), data.interiorDimension().location());
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        assertTrue(TardisDimensionHelper.isInteriorDimension(data.interiorDimension()));
        var type = host.server.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE)
                .get(ResourceKey.create(Registries.DIMENSION_TYPE, TardisMod.id("tardis_interior_type")));
        assertNotNull(type);
        assertEquals(type.height(), interior.getHeight());
        assertEquals(type.minY(), interior.getMinBuildHeight());
    }
}
