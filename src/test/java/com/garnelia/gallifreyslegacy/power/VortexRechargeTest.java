/*
 * Starts a bare game host with one owner, places a ship for them, empties its artron pool and
 * ticks 100 times. Only the grounded exterior's vortex recharge should fill the pool, at five
 * seconds' worth.
 */
package com.garnelia.gallifreyslegacy.power;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Passive vortex collection, driven by the grounded exterior's ticker. */
class VortexRechargeTest {
    @TempDir
    Path world;

    @Test
    void aGroundedShellRechargesTheConfiguredAmountEachSecond() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        // Starting at zero makes the final level the recharge alone; e.g. a rate of 2 a second
        // gives 10 after the 100 ticks.
        data.artron().setMain(0);
        host.tick(100);
        assertEquals(5 * TardisConfig.ARTRON_VORTEX_RECHARGE_PER_SECOND.get(), data.artron().main(), 1e-6);
    }
}
