package com.garnelia.gallifreyslegacy.block;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.config.TardisConfig;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Life cycle of a TARDIS through its exterior shell: placing, doors, auto-close, gravity and removal. */
public class TardisExteriorTest {
    @TempDir
    Path world;

    /** Places an exterior from the owner's hand at 0 63 3 (the shell stands at 0 64 3 facing north). */
    public static TardisData place(GameHost host, ServerPlayer owner) {
        host.hold(owner, "gallifreys_legacy:tardis_exterior");
        assertEquals(InteractionResult.CONSUME, host.use(owner, new BlockPos(0, 63, 3), Direction.UP));
        host.hold(owner, "air");
        return TardisSavedData.get(host.server.overworld()).all().values().iterator().next();
    }

    /** The player stands in front of the doors, looking at them, and clicks. */
    static InteractionResult clickDoors(GameHost host, ServerPlayer player, TardisData data) {
        player.moveTo(0.5, 64, 1.5, 0f, 0f);
        return host.use(player, data.exteriorPos(), Direction.NORTH);
    }

    @Test
    void placingAnExteriorCreatesABoundTardisWithItsInterior() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = place(host, owner);
        assertEquals(owner.getUUID(), data.owner());
        assertEquals(data.id(), owner.getData(ModAttachments.OWNED_TARDIS));
        assertEquals(new BlockPos(0, 64, 3), data.exteriorPos());
        BlockState shell = host.server.overworld().getBlockState(data.exteriorPos());
        assertTrue(shell.is(ModBlocks.TARDIS_EXTERIOR.get()));
        assertEquals(Direction.NORTH, shell.getValue(TardisExteriorBlock.FACING));
        assertTrue(host.server.overworld().getBlockState(data.exteriorPos().above()).is(ModBlocks.TARDIS_DOOR_PROXY.get()));
        assertTrue(owner.received.stream().anyMatch(c -> c.getString().contains("message.exterior_grid.placed")));
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        assertNotNull(interior);
        assertTrue(interior.getBlockState(data.interiorDoorPos()).is(ModBlocks.TARDIS_INTERIOR_DOOR.get()));
    }

    @Test
    void doorClicksOpenBothLeavesMirrorTheInteriorAndRespectTheLock() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = place(host, owner);
        ServerLevel interior = host.server.getLevel(data.interiorDimension());

        assertEquals(InteractionResult.SUCCESS, clickDoors(host, owner, data));
        BlockState shell = host.server.overworld().getBlockState(data.exteriorPos());
        assertTrue(shell.getValue(TardisExteriorBlock.OPEN_LEFT) && shell.getValue(TardisExteriorBlock.OPEN_RIGHT));
        BlockState inner = interior.getBlockState(data.interiorDoorPos());
        assertTrue(inner.getValue(TardisInteriorDoorBlock.OPEN_LEFT) && inner.getValue(TardisInteriorDoorBlock.OPEN_RIGHT));

        // A second click inside the 12-tick cooldown does nothing; after it the doors close.
        clickDoors(host, owner, data);
        assertTrue(host.server.overworld().getBlockState(data.exteriorPos()).getValue(TardisExteriorBlock.OPEN_LEFT));
        host.tick(13);
        clickDoors(host, owner, data);
        assertFalse(host.server.overworld().getBlockState(data.exteriorPos()).getValue(TardisExteriorBlock.OPEN_LEFT));

        // Locked: a stranger with no key is turned away.
        host.command(owner, "/tardis lock");
        host.tick(13);
        ServerPlayer stranger = host.join("Stranger", new BlockPos(0, 64, 0), false);
        clickDoors(host, stranger, data);
        assertFalse(host.server.overworld().getBlockState(data.exteriorPos()).getValue(TardisExteriorBlock.OPEN_LEFT));
        assertTrue(stranger.received.stream().anyMatch(c -> c.getString().contains("message.locked")), stranger.received.toString());
    }

    @Test
    void openDoorsCloseByThemselvesOnceNobodyIsNear() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = place(host, owner);
        clickDoors(host, owner, data);
        owner.moveTo(0.5, 64, -30.5, 0f, 0f);
        host.tick(TardisConfig.DOOR_AUTO_CLOSE_SECONDS.get() * 20 + 41);
        BlockState shell = host.server.overworld().getBlockState(data.exteriorPos());
        assertFalse(shell.getValue(TardisExteriorBlock.OPEN_LEFT) || shell.getValue(TardisExteriorBlock.OPEN_RIGHT));
        assertFalse(host.server.getLevel(data.interiorDimension()).getBlockState(data.interiorDoorPos()).getValue(TardisInteriorDoorBlock.OPEN_LEFT));
    }

    @Test
    void anUnsupportedShellFallsAndLandsOnTheGroundBelow() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, -10), true);
        TardisData data = place(host, owner);
        ServerLevel level = host.server.overworld();
        for (int x = -2; x <= 2; x++) for (int z = 1; z <= 5; z++) {
            level.setBlock(new BlockPos(x, 63, z), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(new BlockPos(x, 59, z), Blocks.STONE.defaultBlockState(), 3);
        }
        host.tick(200);
        assertFalse(level.getBlockState(new BlockPos(0, 64, 3)).is(ModBlocks.TARDIS_EXTERIOR.get()));
        assertEquals(new BlockPos(0, 60, 3), data.exteriorPos());
        assertTrue(level.getBlockState(new BlockPos(0, 60, 3)).is(ModBlocks.TARDIS_EXTERIOR.get()));
    }

    @Test
    void breakingTheExteriorDestroysTheTardisAndItsInterior() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = place(host, owner);
        host.hold(owner, "gallifreys_legacy:tardis_key");
        owner.setShiftKeyDown(true);
        owner.getMainHandItem().getItem().use(owner.serverLevel(), owner, InteractionHand.MAIN_HAND);
        ItemStack key = owner.getMainHandItem();
        owner.getAbilities().instabuild = true;
        assertTrue(host.breakBlock(owner, data.exteriorPos()));
        assertTrue(host.server.overworld().getBlockState(data.exteriorPos()).isAir());
        assertTrue(TardisSavedData.get(host.server.overworld()).get(data.id()).isEmpty());
        assertEquals(ModAttachments.EMPTY_UUID, owner.getData(ModAttachments.OWNED_TARDIS));
        host.tick(70);
        assertNull(host.server.getLevel(data.interiorDimension()));
        assertTrue(TardisKeyItem.isDestroyed(key), "the carried key is marked destroyed");
    }
}
