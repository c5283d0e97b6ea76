package com.garnelia.gallifreyslegacy.hull;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hull damage: shields soak first; a killing blow leaves a dead, drained hull. */
class TardisHullTest {
    @TempDir
    Path world;

    @Test
    void aRepairPrimedAtTheConsoleMendsADeadHullOnceTheShipIsEmpty() throws Exception {
        TestShip ship = TestShip.place(world);
        TardisHull.damage(ship.host.server, ship.data, 1_000_000f, TardisHull.Hit.BLAST, false);
        assertTrue(TardisHull.isDead(ship.data));
        ship.press("repair", Click.PRIMARY, ship.pilot);
        ship.host.tick(1230);
        assertFalse(TardisHull.isDead(ship.data));
        assertFalse(ship.data.hull().repairing);
    }

    @Test
    void shieldsSoakABlastAndAKillingBlowLeavesADeadDrainedHull() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        host.tick(20);
        float health = data.hull().health, shields = data.hull().shields;
        assertTrue(TardisHull.shieldsUp(data));

        assertTrue(TardisHull.damage(host.server, data, 100f, TardisHull.Hit.BLAST, false));
        assertEquals(health, data.hull().health);
        assertTrue(data.hull().shields < shields);

        TardisHull.damage(host.server, data, 1_000_000f, TardisHull.Hit.BLAST, false);
        assertTrue(TardisHull.isDead(data));
        assertEquals(0.0, data.artron().main(), 1e-9);
        host.tick(40);
        assertTrue(data.hull().cabinLit);
    }
}
