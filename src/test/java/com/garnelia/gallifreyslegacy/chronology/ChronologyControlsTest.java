/*
 * Tests the chrono controls the way a player uses them: host.command returns 1 or 0, and the
 * player's last message gives the translation key that explains it. placeTardis fills the shared
 * fields and must run first in each test. now reads the recorded current tick from
 * ChronologyIndex, and viewTick reads the tick the active session is viewing. Jumps and scrubs are
 * replayed by ChronologyReplayScheduler over later ticks, so after each command the tests tick
 * until no job is busy and then 40 more before reading blocks. The last test drives
 * ChronologyReplayer.applyReverse directly with a hand-built event.
 */
package com.garnelia.gallifreyslegacy.chronology;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorPortalFrameBlockEntity;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /tardis controls chrono scrub|goto|relative|checkpoint|engage controls, as a player types them. */
class ChronologyControlsTest {
    @TempDir
    Path world;

    /**
     * These fields are null until placeTardis runs.
     */
    private GameHost host;
    private ServerPlayer pilot;
    private TardisData tardis;
    private ServerLevel level;

    private void placeTardis() throws Exception {
        host = GameHost.start(world);
        pilot = host.join("Chrono", new BlockPos(0, 64, 0), true);
        tardis = TestShip.place(host, pilot);
        level = host.server.overworld();
        // 30 ticks run so the chronology index has a current tick before any test reads it.
        host.tick(30);
    }

    private long now() {
        return ChronologyIndex.get(level).currentTick();
    }

    private String lastMessage() {
        // Reads the newest received message; it throws if the player has received none.
        return pilot.received.get(pilot.received.size() - 1).getString();
    }

    private long viewTick() {
        // Throws when the TARDIS has no session, so call it only after a jump or engage.
        return ChronologySessionManager.get(tardis.id()).orElseThrow().viewTick();
    }

    @Test
    void scrubGotoAndRelativeMoveTheViewInsideASession() throws Exception {
        placeTardis();
        BlockPos first = new BlockPos(8, 63, 8), second = new BlockPos(10, 63, 8);
        // t0 is taken before either break and t1 between them. The 5 ticks before each break put
        // the break after the recorded time, and the 30 after it let the change be recorded.
        long t0 = now();
        host.tick(5);
        host.breakBlock(pilot, first);
        host.tick(30);
        long t1 = now();
        host.tick(5);
        host.breakBlock(pilot, second);
        host.tick(30);
        // Scrub needs an open session, so it returns 0 and names the reason.
        assertEquals(0, host.command(pilot, "/tardis controls chrono scrub " + t0), "no session yet");
        assertEquals("gallifreys_legacy.chrono.not_active", lastMessage());

        // jump opens the session at t0.
        assertEquals(1, host.command(pilot, "/tardis controls chrono jump " + t0), lastMessage());
        host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
        host.tick(40);
        assertEquals(t0, viewTick());
        // t0 is before the first break, so the grass is back.
        assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(first).getBlock());

        assertEquals(1, host.command(pilot, "/tardis controls chrono scrub " + t1), lastMessage());
        host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
        host.tick(40);
        assertEquals(t1, viewTick());
        assertTrue(level.getBlockState(first).isAir(), "scrubbing forward replays the first break");
        assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(second).getBlock());

        // The offset is negative, t0 - t1. With t0 = 30 and t1 = 65 it is -35, which takes the
        // view from t1 back to t0.
        assertEquals(1, host.command(pilot, "/tardis controls chrono relative " + (t0 - t1)), lastMessage());
        host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
        host.tick(40);
        assertEquals(t0, viewTick());
        // Both relative and goto also set the TARDIS's chrono destination tick.
        assertEquals(t0, tardis.chronoDestinationTick());
        assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(first).getBlock());

        assertEquals(1, host.command(pilot, "/tardis controls chrono goto " + t1), lastMessage());
        host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
        host.tick(40);
        assertEquals(t1, viewTick());
        assertEquals(t1, tardis.chronoDestinationTick());
        assertTrue(level.getBlockState(first).isAir());
    }

    @Test
    void engageOutsideASessionTakesOffAndLandsInThePast() throws Exception {
        placeTardis();
        BlockPos grass = new BlockPos(8, 63, 8);
        long t0 = now();
        host.tick(5);
        host.breakBlock(pilot, grass);
        host.tick(30);
        // Engage with no destination fails until goto sets one.
        assertEquals(0, host.command(pilot, "/tardis controls chrono engage"));
        assertEquals("gallifreys_legacy.chrono.no_destination", lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls chrono goto " + t0), lastMessage());
        assertTrue(lastMessage().startsWith("gallifreys_legacy.chrono.goto.set"), lastMessage());
        assertEquals(1, host.command(pilot, "/tardis controls chrono engage"), lastMessage());
        assertTrue(tardis.isFlying());
        // After 140 ticks in flight the flight command is given. The test then waits up to 800
        // ticks for a session viewing t0 and expects the TARDIS to have landed.
        host.tick(140);
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        host.tickUntil(() -> ChronologySessionManager.get(tardis.id()).map(s -> s.viewTick() == t0).orElse(false), 800);
        assertFalse(tardis.isFlying());
        assertEquals(t0, viewTick());
        assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(grass).getBlock());
    }

    @Test
    void checkpointWritesTheChunksAroundThePlayerForOperatorsOnly() throws Exception {
        placeTardis();
        ServerPlayer guest = host.join("Guest", new BlockPos(2, 64, 0), false);
        // The guest's checkpoint returns 0; the pilot's succeeds.
        assertEquals(0, host.command(guest, "/tardis controls chrono checkpoint"));
        assertEquals(1, host.command(pilot, "/tardis controls chrono checkpoint"), lastMessage());
        long tick = now();
        // The message starts with the key, then "[" and the checkpoint tick as its first argument.
        assertTrue(lastMessage().startsWith("gallifreys_legacy.chrono.checkpoint.ok[" + tick), lastMessage());
        // The snapshot file for chunk (0, 0) of the overworld must exist under that tick.
        assertTrue(Files.exists(ChronologyStorage.snapshotChunkFile(host.server, tick, Level.OVERWORLD, 0, 0)));
        assertTrue(ChronologyIndex.get(level).checkpoints().contains(tick));
    }

    /**
     * Issue 14 item 1. No job reaches it: players cannot break the only unguarded block with a block
     * entity (the interior portal frame), so the replayer rule is driven directly with the record
     * the break recorder writes.
     */
    @Test
    void reverseBlockChangePutsBackTheBlockEntityItRecorded() throws Exception {
        // The record below carries the same fields as a recorded break: pos as a long, the before
        // and after states, and beBefore, the block entity saved with its full metadata.
        placeTardis();
        BlockPos pos = new BlockPos(8, 64, 8);
        BlockState frame = ModBlocks.TARDIS_INTERIOR_PORTAL_FRAME.get().defaultBlockState();
        // The frame's door alignment is set to 2, and the final check expects that value back
        // after the restore.
        level.setBlock(pos, frame, 3);
        ((TardisInteriorPortalFrameBlockEntity) level.getBlockEntity(pos)).setDoorAlign(2);
        CompoundTag data = new CompoundTag();
        data.putLong("pos", pos.asLong());
        data.put("before", NbtUtils.writeBlockState(frame));
        data.put("after", NbtUtils.writeBlockState(Blocks.AIR.defaultBlockState()));
        data.put("beBefore", level.getBlockEntity(pos).saveWithFullMetadata(level.registryAccess()));
        // The block is removed first, so the restored state and block entity can only come from
        // the reverse apply.
        level.removeBlock(pos, false);
        // The event is reversed at the current tick, with null as the last argument.
        ChronologyReplayer.applyReverse(host.server, new ChronologyEvent(now(), ChronologyEventType.BLOCK_CHANGE, Level.OVERWORLD, data), null);
        assertEquals(frame, level.getBlockState(pos));
        assertEquals(2, assertInstanceOf(TardisInteriorPortalFrameBlockEntity.class, level.getBlockEntity(pos)).doorAlign());
    }
}
