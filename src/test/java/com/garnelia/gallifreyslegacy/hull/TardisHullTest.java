/*
 * Tests hull damage through TardisHull. The cases are a repair pressed at the console, shields
 * taking a blast before health, a killing blow that drains main artron and leaves cabin fire
 * blocks in the interior schematic, and a fireball impact event that counts as projectile damage.
 * Ships are placed with TestShip or on a GameHost with a joined owner.
 */
package com.garnelia.gallifreyslegacy.hull;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hull damage: shields soak first; a killing blow leaves a dead, drained hull and sets the cabin on fire; projectile hits are classed by the hull tags. */
class TardisHullTest {
    @TempDir
    Path world;

    @Test
    void aRepairPrimedAtTheConsoleMendsADeadHullOnceTheShipIsEmpty() throws Exception {
        TestShip ship = TestShip.place(world);
        // A hit large enough that the next assert finds the hull dead.
        TardisHull.damage(ship.host.server, ship.data, 1_000_000f, TardisHull.Hit.BLAST, false);
        assertTrue(TardisHull.isDead(ship.data));
        // The pilot presses the repair control after death. After 1230 ticks the hull must be
        // alive again and its repairing flag cleared.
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
        // Both values are taken before any hit, so the later asserts compare against them.
        float health = data.hull().health, shields = data.hull().shields;
        assertTrue(TardisHull.shieldsUp(data));

        // A 100-point blast with shields up must return true, lower the shields and leave health
        // exactly unchanged.
        assertTrue(TardisHull.damage(host.server, data, 100f, TardisHull.Hit.BLAST, false));
        assertEquals(health, data.hull().health);
        assertTrue(data.hull().shields < shields);

        TardisHull.damage(host.server, data, 1_000_000f, TardisHull.Hit.BLAST, false);
        assertTrue(TardisHull.isDead(data));
        assertEquals(0.0, data.artron().main(), 1e-9);
        // 40 ticks pass before counting the fire.
        host.tick(40);
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        BoundingBox room = TardisDimensionHelper.interiorSchematicBounds(interior, data);
        int fires = 0;
        // Scans every block of the interior schematic's bounds, both corners included, and counts
        // cabin fire; at least one and at most 90 are required.
        for (BlockPos p : BlockPos.betweenClosed(room.minX(), room.minY(), room.minZ(), room.maxX(), room.maxY(), room.maxZ())) {
            if (interior.getBlockState(p).is(ModBlocks.CABIN_FIRE.get())) fires++;
        }
        assertTrue(fires > 0 && fires <= 90, "cabin fires: " + fires);
    }

    @Test
    void aSmallFireballHittingTheShellStrikesAsAProjectile() throws Exception {
        GameHost host = GameHost.start(world);
        TardisData data = TestShip.place(host, host.join("Owner", new BlockPos(0, 64, 0), true));
        host.tick(20);
        // A throwaway type sized 0.3125, whose factory returns null because nothing is spawned
        // from it. The anonymous subclass is needed because Fireball is abstract.
        EntityType<Fireball> type = new EntityType<>((t, l) -> null, MobCategory.MISC, EntityDimensions.scalable(0.3125F, 0.3125F));
        Fireball smallFireball = new Fireball(type, host.server.overworld()) {};
        float shields = data.hull().shields;
        // Posts the impact event directly, as a hit on the exterior block's north face, so the
        // hull's event handler takes the hit. The shield loss is measured around it.
        NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(smallFireball,
                new BlockHitResult(Vec3.atCenterOf(data.exteriorPos()), Direction.NORTH, data.exteriorPos(), false)));
        float byFireball = shields - data.hull().shields;
        assertTrue(byFireball > 0);
        // The same hull takes a non-blasting projectile's 4 alike.
        shields = data.hull().shields;
        // The fireball's shield loss must equal a direct PROJECTILE hit of 4, within 1e-4.
        TardisHull.damage(host.server, data, 4f, TardisHull.Hit.PROJECTILE, false);
        assertEquals(shields - data.hull().shields, byFireball, 1e-4);
    }
}
