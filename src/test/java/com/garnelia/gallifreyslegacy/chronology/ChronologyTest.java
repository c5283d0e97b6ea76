/*
 * Drives a headless game host with a placed TARDIS through the chronology features, then checks
 * the world and the session. Each test starts a host on a temporary world directory, joins a pilot
 * and places a ship. It then reads the current tick from the overworld's chronology index as a
 * checkpoint, changes the world, and issues chrono commands as chat commands. Replay runs over
 * later ticks, so every jump or return is followed by ticking until the replay scheduler reports
 * no work, capped at 2000 ticks.
 */
package com.garnelia.gallifreyslegacy.chronology;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChronologyTest {
    /**
     * JUnit gives each test a fresh directory; a restart reuses it, so saved chronology state can
     * be read by the new host.
     */
    @TempDir
    Path world;

    private GameHost host;
    private ServerPlayer pilot;
    private TardisData tardis;

    /**
     * Must run first in each test, because host, pilot and tardis stay null until it does; the
     * trailing 30 ticks run the placed ship through server ticks before the test acts.
     */
    private void placeTardis() throws Exception {
        host = GameHost.start(world);
        pilot = host.join("Chrono", new BlockPos(0, 64, 0), true);
        tardis = TestShip.place(host, pilot);
        host.tick(30);
    }

    private long now() {
        return ChronologyIndex.get(host.server.overworld()).currentTick();
    }

    /**
     * Throws if the pilot has received nothing yet; it is used as the assertion message so a
     * failed command shows the server's reply.
     */
    private String lastMessage() {
        return pilot.received.get(pilot.received.size() - 1).getString();
    }

    @Test
    void jumpBackRestoresBrokenBlockAndDiscardedEntityThenReturnRestoresPresent() throws Exception {
        placeTardis();
        ServerLevel level = host.server.overworld();
        BlockPos grass = new BlockPos(8, 63, 8);
        ItemEntity item = new ItemEntity(level, 6.5, 64, 9.5, new ItemStack(Items.HONEYCOMB));
        level.addFreshEntity(item);
        host.tick(30);
        // The checkpoint is taken after the item has been in the world for 30 ticks, and 5 ticks
        // before the block is broken and the item discarded, so a jump to it should see both.
        long before = now();
        host.tick(5);
        assertTrue(host.breakBlock(pilot, grass));
        item.discard();
        host.tick(30);

        // The current tick is about 35 past the checkpoint here, so a target 1000 ticks past it
        // still lies ahead and the server answers with the future message instead of jumping.
        host.command(pilot, "/tardis controls chrono jump " + (before + 1000));
        assertTrue(lastMessage().startsWith("gallifreys_legacy.chrono.future"), lastMessage());
        // A command result of 1 marks success; the server's last reply is shown on failure.
        assertEquals(1, host.command(pilot, "/tardis controls chrono jump " + before), lastMessage());
        host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
        host.tick(40);
        assertTrue(ChronologySessionManager.get(tardis.id()).isPresent());
        assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(grass).getBlock());
        assertNotNull(level.getEntity(item.getUUID()), "the discarded item is back");

        // The session is expected gone only after the ship has flown and replay has settled;
        // flight is waited out for up to 30 rounds of 20 ticks.
        assertEquals(1, host.command(pilot, "/tardis controls chrono return"), lastMessage());
        host.tick(100);
        assertEquals(1, host.command(pilot, "/tardis controls flight"), lastMessage());
        for (int i = 0; i < 30 && tardis.isFlying(); i++) host.tick(20);
        host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
        host.tick(20);
        assertTrue(ChronologySessionManager.get(tardis.id()).isEmpty());
        // Back in the present, the grass broken before the jump is air again.
        assertTrue(level.getBlockState(grass).isAir());
    }

    @Test
    void playerTeleportRecordsDeparturePosition() throws Exception {
        placeTardis();
        ServerLevel interior = host.server.getLevel(tardis.interiorDimension());
        // The overworld position 7.5, 64, -5.5 floors to block 7, 64, -6, which is the departure
        // the event must hold; the second teleport, into the interior, produces the event.
        pilot.teleportTo(host.server.overworld(), 7.5, 64, -5.5, 0, 0);
        pilot.teleportTo(interior, 0.5, 100, 0.5, 0, 0);
        // Positions are stored as packed longs in the event data and unpacked with BlockPos.of.
        ChronologyEvent teleport = ChronologyEngine.pendingEventsBetween(0, Long.MAX_VALUE).stream()
                .filter(e -> e.type() == ChronologyEventType.PLAYER_TELEPORT).findFirst().orElseThrow();
        assertEquals(new BlockPos(7, 64, -6), BlockPos.of(teleport.data().getLong("fromPos")));
        assertEquals(new BlockPos(0, 100, 0), BlockPos.of(teleport.data().getLong("toPos")));
    }

    @Test
    void jumpBackRestoresTheClockAndTheWeather() throws Exception {
        placeTardis();
        ServerLevel level = host.server.overworld();
        host.tick(80);
        long before = now();
        long dayBefore = level.getDayTime();
        // Night time and rain both start after the checkpoint; the weather call sets no clear
        // time, 6000 rain ticks, raining and not thundering.
        level.setDayTime(13000);
        level.setWeatherParameters(0, 6000, true, false);
        host.tick(120);
        assertEquals(1, host.command(pilot, "/tardis controls chrono jump " + before), lastMessage());
        host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
        host.tick(20);
        assertTrue(level.getDayTime() < 13000, "day time " + level.getDayTime());
        assertFalse(level.isRaining(), "the rain started after the checkpoint is rewound");
    }

    @Test
    void aSessionSurvivesAServerRestartAtItsViewTick() throws Exception {
        placeTardis();
        host.tick(30);
        long before = now();
        host.tick(30);
        assertEquals(1, host.command(pilot, "/tardis controls chrono jump " + before), lastMessage());
        host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
        host.tick(20);
        assertEquals(before, ChronologySessionManager.get(tardis.id()).orElseThrow().viewTick());
        // The restarted host loads the same world directory, so the view tick must come back from
        // saved data.
        host.stop();
        host = GameHost.start(world);
        assertEquals(before, ChronologySessionManager.get(tardis.id()).orElseThrow().viewTick());
    }

    @Test
    void aReturnWhoseStashCannotBeReadKeepsTheSessionAndTheStash() throws Exception {
        placeTardis();
        long before = now();
        host.tick(30);
        assertEquals(1, host.command(pilot, "/tardis controls chrono jump " + before), lastMessage());
        host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
        Path stashFile = ChronologyStorage.listPresentStashChunks(host.server, tardis.id()).get(0);
        // Three bytes overwrite the first stash chunk so it cannot be read back; the return is
        // then started on the engine directly instead of by command.
        Files.write(stashFile, new byte[] {1, 2, 3});
        ChronologyEngine.returnToPresent(host.server, ChronologySessionManager.get(tardis.id()).orElseThrow());
        host.tickUntil(() -> !ChronologyReplayScheduler.anyBusy(), 2000);
        assertTrue(ChronologySessionManager.get(tardis.id()).isPresent(), "the session stays for a retry");
        assertTrue(Files.exists(stashFile), "the present stash is kept");
    }
}
