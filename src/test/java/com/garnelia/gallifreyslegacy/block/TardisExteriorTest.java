/*
 * Takes a TARDIS through its life via its exterior shell: each test starts a fresh GameHost in a
 * temporary world, usually places a ship through TestShip, then acts with player clicks, chat
 * commands and server ticks. Results are read from the shell's block state, the interior door in
 * the TARDIS's own dimension, the saved data, the owner attachment and the translation keys in
 * each player's received messages. clickDoors is the shared way to click the shell's front.
 * Several checks depend on timing: a 12-tick door cooldown, the configured auto-close delay and
 * the ticks needed for falling and removal.
 */
package com.garnelia.gallifreyslegacy.block;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;
import com.garnelia.gallifreyslegacy.registry.ModAttachments;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Life cycle of a TARDIS through its exterior shell: placing, doors, auto-close, gravity and removal. */
public class TardisExteriorTest {
    /**
     * Each test gets its own empty directory, so no saved TARDIS carries over between tests.
     */
    @TempDir
    Path world;

    /** The player stands in front of the doors, looking at them, and clicks. */
    static InteractionResult clickDoors(GameHost host, ServerPlayer player, TardisData data) {
        // Yaw 0 looks toward +z, so from z 1.5 the player faces the shell at z 3 and hits its
        // north face, its front. At x 0.5 the ray meets the seam between the leaves, so both open.
        player.moveTo(0.5, 64, 1.5, 0f, 0f);
        return host.use(player, data.exteriorPos(), Direction.NORTH);
    }

    @Test
    void placingAnExteriorCreatesABoundTardisWithItsInterior() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        // TestShip.place puts the shell at (0, 64, 3), three blocks south of the owner.
        TardisData data = TestShip.place(host, owner);
        assertEquals(owner.getUUID(), data.owner());
        assertEquals(data.id(), owner.getData(ModAttachments.OWNED_TARDIS));
        assertEquals(new BlockPos(0, 64, 3), data.exteriorPos());
        BlockState shell = host.server.overworld().getBlockState(data.exteriorPos());
        assertTrue(shell.is(ModBlocks.TARDIS_EXTERIOR.get()));
        assertEquals(Direction.NORTH, shell.getValue(TardisExteriorBlock.FACING));
        assertTrue(host.server.overworld().getBlockState(data.exteriorPos().above()).is(ModBlocks.TARDIS_DOOR_PROXY.get()));
        // Messages are matched on their translation keys, not on translated text.
        assertTrue(owner.received.stream().anyMatch(c -> c.getString().contains("message.exterior_grid.placed")));
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        assertNotNull(interior);
        assertTrue(interior.getBlockState(data.interiorDoorPos()).is(ModBlocks.TARDIS_INTERIOR_DOOR.get()));
    }

    @Test
    void placementIsRefusedWhereTheShellsCellsAreObstructed() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        ServerLevel level = host.server.overworld();
        host.hold(owner, "gallifreys_legacy:tardis_exterior");
        // Fills the 7 by 7 layer at y 65 from x -3..3 and z 0..6. It is centred on (0, 65, 3), the
        // cell above the target, so every cell the shell would take above the floor is blocked.
        for (int x = -3; x <= 3; x++) for (int z = 0; z <= 6; z++) level.setBlock(new BlockPos(x, 65, z), Blocks.STONE.defaultBlockState(), 3);
        host.use(owner, new BlockPos(0, 63, 3), Direction.UP);
        // The saved data must stay empty: a refused placement creates no TARDIS.
        assertTrue(TardisSavedData.get(level).all().isEmpty(), "a stone ceiling at y 65");
        assertTrue(owner.received.stream().anyMatch(c -> c.getString().contains("message.exterior_grid.blocked")));

        // Clears the layer again except (0, 65, 3), leaving one stone directly over the shell's
        // cell. The second attempt must not report a placement centred around that stone.
        for (int x = -3; x <= 3; x++) for (int z = 0; z <= 6; z++) if (x != 0 || z != 3) level.setBlock(new BlockPos(x, 65, z), Blocks.AIR.defaultBlockState(), 3);
        host.use(owner, new BlockPos(0, 63, 3), Direction.UP);
        assertFalse(owner.received.stream().anyMatch(c -> c.getString().contains("exterior_grid.centred")), "not centred round a stone inside the shell");
    }

    @Test
    void doorClicksOpenBothLeavesMirrorTheInteriorAndRespectTheLock() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        ServerLevel interior = host.server.getLevel(data.interiorDimension());

        assertEquals(InteractionResult.SUCCESS, clickDoors(host, owner, data));
        BlockState shell = host.server.overworld().getBlockState(data.exteriorPos());
        assertTrue(shell.getValue(TardisExteriorBlock.OPEN_LEFT) && shell.getValue(TardisExteriorBlock.OPEN_RIGHT));
        // The interior door is read in the TARDIS dimension; both of its leaves must match the
        // shell's.
        BlockState inner = interior.getBlockState(data.interiorDoorPos());
        assertTrue(inner.getValue(TardisInteriorDoorBlock.OPEN_LEFT) && inner.getValue(TardisInteriorDoorBlock.OPEN_RIGHT));

        // A second click inside the 12-tick cooldown does nothing; after it the doors close.
        clickDoors(host, owner, data);
        // The second click fell inside the cooldown, so the leaf is still open.
        assertTrue(host.server.overworld().getBlockState(data.exteriorPos()).getValue(TardisExteriorBlock.OPEN_LEFT));
        // 13 ticks is one more than the 12-tick cooldown, so the next click is accepted.
        host.tick(13);
        clickDoors(host, owner, data);
        assertFalse(host.server.overworld().getBlockState(data.exteriorPos()).getValue(TardisExteriorBlock.OPEN_LEFT));

        // Locked: a stranger with no key is turned away.
        host.command(owner, "/tardis lock");
        // The cooldown is waited out again so that the stranger's refusal can only come from the
        // lock.
        host.tick(13);
        ServerPlayer stranger = host.join("Stranger", new BlockPos(0, 64, 0), false);
        clickDoors(host, stranger, data);
        assertFalse(host.server.overworld().getBlockState(data.exteriorPos()).getValue(TardisExteriorBlock.OPEN_LEFT));
        // The received list is the failure message, so a missing key shows what did arrive.
        assertTrue(stranger.received.stream().anyMatch(c -> c.getString().contains("message.locked")), stranger.received.toString());
    }

    @Test
    void aClickBesideTheSeamOpensOneLeafTheCellAboveForwardsAndALooseShellIsUnbound() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        ServerLevel level = host.server.overworld();
        BlockPos shell = data.exteriorPos();
        // x 0.2 is 0.3 west of the seam at 0.5. Facing south, west is the player's right, and only
        // the right leaf is expected to open.
        owner.moveTo(0.2, 64, 1.5, 0f, 0f);
        // The block's use is called directly with a built hit result, so the exact hit point (0.2,
        // 64.5, 3.0) reaches the door logic.
        level.getBlockState(shell).useWithoutItem(level, owner, new BlockHitResult(new Vec3(0.2, 64.5, 3.0), Direction.NORTH, shell, false));
        assertTrue(level.getBlockState(shell).getValue(TardisExteriorBlock.OPEN_RIGHT));
        assertFalse(level.getBlockState(shell).getValue(TardisExteriorBlock.OPEN_LEFT));
        // Waits out the cooldown, then the player goes back to the centre for the proxy click.
        host.tick(13);
        owner.moveTo(0.5, 64, 1.5, 0f, 0f);
        // A click on the proxy cell above reaches the doors: the open leaf shuts.
        assertEquals(InteractionResult.SUCCESS, host.use(owner, shell.above(), Direction.NORTH));
        assertFalse(level.getBlockState(shell).getValue(TardisExteriorBlock.OPEN_RIGHT));

        // This shell is set straight into the world with setBlock, so no TARDIS data is bound to
        // it. Clicking its front must give the unbound message.
        BlockPos loose = new BlockPos(8, 64, 3);
        level.setBlock(loose, ModBlocks.TARDIS_EXTERIOR.get().defaultBlockState(), 3);
        owner.moveTo(8.5, 64, 1.5, 0f, 0f);
        host.use(owner, loose, Direction.NORTH);
        assertTrue(owner.received.stream().anyMatch(c -> c.getString().contains("message.unbound")), owner.received.toString());
    }

    @Test
    void openDoorsCloseByThemselvesOnceNobodyIsNear() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        clickDoors(host, owner, data);
        // Moves the owner to z -30.5, more than 30 blocks from the shell.
        owner.moveTo(0.5, 64, -30.5, 0f, 0f);
        // Waits the configured delay in ticks, seconds times 20, plus 41. A setting of 10 gives
        // 241 ticks.
        host.tick(TardisConfig.DOOR_AUTO_CLOSE_SECONDS.get() * 20 + 41);
        BlockState shell = host.server.overworld().getBlockState(data.exteriorPos());
        assertFalse(shell.getValue(TardisExteriorBlock.OPEN_LEFT) || shell.getValue(TardisExteriorBlock.OPEN_RIGHT));
        // The interior door must have closed along with the shell.
        assertFalse(host.server.getLevel(data.interiorDimension()).getBlockState(data.interiorDoorPos()).getValue(TardisInteriorDoorBlock.OPEN_LEFT));
    }

    @Test
    void anUnsupportedShellFallsAndLandsOnTheGroundBelowOrTheBuildFloor() throws Exception {
        GameHost host = GameHost.start(world);
        // The owner stands at z -10, outside the 5 by 5 area dug out below.
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, -10), true);
        TardisData data = TestShip.place(host, owner);
        ServerLevel level = host.server.overworld();
        // Removes the floor at y 63 under x -2..2, z 1..5 and lays stone at y 59. This leaves air
        // from 60 to 63, so the shell should fall from 64 and come to rest at 60, on the stone.
        for (int x = -2; x <= 2; x++) for (int z = 1; z <= 5; z++) {
            level.setBlock(new BlockPos(x, 63, z), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(new BlockPos(x, 59, z), Blocks.STONE.defaultBlockState(), 3);
        }
        host.tick(200);
        assertFalse(level.getBlockState(new BlockPos(0, 64, 3)).is(ModBlocks.TARDIS_EXTERIOR.get()));
        // The saved exterior position follows the shell to where it landed.
        assertEquals(new BlockPos(0, 60, 3), data.exteriorPos());
        assertTrue(level.getBlockState(new BlockPos(0, 60, 3)).is(ModBlocks.TARDIS_EXTERIOR.get()));

        // With the stone removed the shell falls again. It is expected to stop at the level's
        // minimum build height, not leave the world.
        for (int x = -2; x <= 2; x++) for (int z = 1; z <= 5; z++) level.setBlock(new BlockPos(x, 59, z), Blocks.AIR.defaultBlockState(), 3);
        host.tick(400);
        assertEquals(level.getMinBuildHeight(), data.exteriorPos().getY(), "over the void it lands on the build floor and stays");
        assertTrue(level.getBlockState(data.exteriorPos()).is(ModBlocks.TARDIS_EXTERIOR.get()));
    }

    @Test
    void theShellLampsGoOutWithThePoolsAndAntiGravKeepsAnUnsupportedShellUp() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        ServerLevel level = host.server.overworld();
        // 41 ticks pass before each check so that the POWERED state has been refreshed from the
        // energy level.
        host.tick(41);
        assertTrue(level.getBlockState(data.exteriorPos()).getValue(TardisExteriorBlock.POWERED));
        data.setArtronEnergy(0);
        host.tick(41);
        assertFalse(level.getBlockState(data.exteriorPos()).getValue(TardisExteriorBlock.POWERED));

        // Energy is set back to the main pool's maximum, so the antigrav case runs with full
        // pools.
        data.setArtronEnergy(data.artron().mainMax());
        host.command(owner, "/tardis controls antigrav on");
        for (int x = -2; x <= 2; x++) for (int z = 1; z <= 5; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.AIR.defaultBlockState(), 3);
        host.tick(100);
        // After 100 ticks with the floor gone the shell and its saved position stay at (0, 64, 3).
        assertEquals(new BlockPos(0, 64, 3), data.exteriorPos());
        assertTrue(level.getBlockState(new BlockPos(0, 64, 3)).is(ModBlocks.TARDIS_EXTERIOR.get()));
    }

    @Test
    void breakingTheExteriorDestroysTheTardisAndItsInterior() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        host.hold(owner, "gallifreys_legacy:tardis_key");
        owner.setShiftKeyDown(true);
        // The key is used while sneaking before the break. The stack is read only afterwards,
        // because the use may have replaced it.
        owner.getMainHandItem().getItem().use(owner.serverLevel(), owner, InteractionHand.MAIN_HAND);
        ItemStack key = owner.getMainHandItem();
        // Instant building lets one break remove the shell.
        owner.getAbilities().instabuild = true;
        assertTrue(host.breakBlock(owner, data.exteriorPos()));
        assertTrue(host.server.overworld().getBlockState(data.exteriorPos()).isAir());
        assertTrue(TardisSavedData.get(host.server.overworld()).get(data.id()).isEmpty());
        // The owner's attachment goes back to EMPTY_UUID, so no TARDIS is recorded for them.
        assertEquals(ModAttachments.EMPTY_UUID, owner.getData(ModAttachments.OWNED_TARDIS));
        // After 70 ticks the interior dimension must no longer be returned by the server.
        host.tick(70);
        assertNull(host.server.getLevel(data.interiorDimension()));
        assertTrue(TardisKeyItem.isDestroyed(key), "the carried key is marked destroyed");
    }
}
