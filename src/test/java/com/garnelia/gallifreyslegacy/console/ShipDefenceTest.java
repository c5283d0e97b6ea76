/*
 * Checks how the ship answers harm from outside. A stranger's blow or arrow on the shell is
 * refused and costs shield strength, while a crew member's blow goes through. Raised shields keep
 * a nearby explosion from breaking blocks. With HADS on, a blast makes the ship hop to another
 * spot, land, and report to the pilot. Blasts are set off directly in the overworld and impacts
 * are posted on the NeoForge bus.
 */
package com.garnelia.gallifreyslegacy.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShipDefenceTest {
    @TempDir
    Path world;

    /** A blast of power 4 at {@code at}: which of {@code hit} (stone blocks it places) are left standing. */
    private static List<BlockPos> blast(TestShip ship, BlockPos at, BlockPos... hit) {
        ServerLevel level = ship.host.server.overworld();
        // Stone is placed at each position so the blast has something to break. Flag 2 sends the
        // change to clients.
        for (BlockPos p : hit) level.setBlock(p, Blocks.STONE.defaultBlockState(), 2);
        // The explosion has no source entity, power 4 and no fire, and uses TNT block interaction,
        // centred on the block's x and z.
        level.explode(null, null, null, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 4F, false, Level.ExplosionInteraction.TNT);
        List<BlockPos> standing = new ArrayList<>();
        for (BlockPos p : hit) if (!level.getBlockState(p).isAir()) standing.add(p);
        return standing;
    }

    @Test
    void aStrangersBlowIsAnsweredAndTheCrewsIsNot() throws Exception {
        TestShip ship = TestShip.place(world);
        BlockPos shell = ship.data.exteriorPos();
        ServerPlayer stranger = ship.host.join("Stranger", shell.north(2), false);
        // Shield strength is read first so that a drop shows the blow was answered.
        float shields = ship.data.hull().shields;
        assertFalse(ship.host.attack(stranger, shell, Direction.NORTH));
        assertTrue(ship.data.hull().shields < shields);
        assertTrue(ship.host.attack(ship.pilot, shell, Direction.NORTH));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aStrangersArrowIsAnsweredAsABlow() throws Exception {
        TestShip ship = TestShip.place(world);
        BlockPos shell = ship.data.exteriorPos();
        // AbstractArrow is abstract, so an empty anonymous subclass is used. It is built with the
        // raw ITEM entity type, which is why the unchecked and rawtypes warnings are suppressed.
        AbstractArrow arrow = new AbstractArrow((EntityType) EntityType.ITEM, ship.host.server.overworld()) {};
        arrow.setOwner(ship.host.join("Stranger", shell.north(4), false));
        float shields = ship.data.hull().shields;
        ProjectileImpactEvent hit = new ProjectileImpactEvent(arrow, new BlockHitResult(Vec3.atCenterOf(shell), Direction.NORTH, shell, false));
        // Posting the impact event by hand runs the mod's listener, which is expected to cancel
        // the stranger's arrow on the shell.
        assertTrue(NeoForge.EVENT_BUS.post(hit).isCanceled());
        assertTrue(ship.data.hull().shields < shields);
    }

    @Test
    void raisedShieldsKeepANearbyBlastOffTheShell() throws Exception {
        TestShip ship = TestShip.place(world);
        BlockPos shell = ship.data.exteriorPos();
        BlockPos near = shell.east(2);
        // Blast at 3 blocks east, target block at 2 east. With shields up the block survives; with
        // shields down the same blast breaks it.
        assertEquals(List.of(near), blast(ship, shell.east(3), near));
        ship.data.setConsoleShields(false);
        assertEquals(List.of(), blast(ship, shell.east(3), near));
    }

    @Test
    void hadsHopsAwayFromABlastAndReportsWhereItLanded() throws Exception {
        TestShip ship = TestShip.place(world);
        BlockPos shell = ship.data.exteriorPos();
        ship.data.setConsoleHads(true);
        // Ground wherever a hop (16 to 48 blocks on each axis) may land.
        for (int x = -56; x < 56; x++) {
            for (int z = -56; z < 56; z++) ship.host.server.overworld().setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        }
        // No blocks are placed here; the blast south of the shell is only there to trigger HADS.
        blast(ship, shell.south(4));
        assertTrue(ship.data.isFlying());
        // 600 ticks give the hop time to land.
        ship.host.tick(600);
        assertFalse(ship.data.isFlying());
        assertNotEquals(shell, ship.data.exteriorPos());
        assertTrue(TestShip.heard(ship.pilot, "console.hads.report"));
    }
}
