/*
 * Applies recorded chronology events to the live server, forward to redo a change or in reverse to
 * undo it, and restores chunk snapshots saved at a checkpoint tick. Events for a tick range come
 * from ChronologyStorage plus the engine's pending list, are filtered by the session and sorted by
 * tick (descending for reverse). They are then applied all at once, in budgeted batches, or for
 * one chunk only. The range, batch and chunk paths run between ChronologyEngine.beginReplay and
 * endReplay. Block changes can record the chunks they touch in a set of packed keys, which
 * nudgeDirtyChunks drains by resending those chunks to the players tracking them.
 */
package com.garnelia.gallifreyslegacy.chronology;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public final class ChronologyReplayer {
    private ChronologyReplayer() {
    }

    /**
     * Passes no cached TardisData and no dirty set. applyBlockChange then looks the Tardis up
     * itself when tardisId is given, and changed chunks are not collected for a resend.
     */
    public static void applyForward(MinecraftServer server, ChronologyEvent event, @Nullable UUID tardisId) {
        applyForward(server, event, tardisId, null, null);
    }

    /**
     * Dispatches one event to its redo action. Events whose dimension is not loaded, or is
     * protected by ChronologyGuard, are dropped without any effect.
     */
    private static void applyForward(
            MinecraftServer server,
            ChronologyEvent event,
            @Nullable UUID tardisId,
            @Nullable TardisData tardis,
            @Nullable Set<Long> dirtyChunks
    ) {
        ServerLevel level = server.getLevel(event.dimension());
        if (level == null) {
            return;
        }
        if (ChronologyGuard.isProtectedDimension(event.dimension())) {
            return;
        }
        switch (event.type()) {
            case BLOCK_CHANGE -> applyBlockChange(level, event.data(), true, tardisId, tardis, dirtyChunks);
            case ENTITY_SPAWN -> spawnEntity(level, event.data());
            case ENTITY_DISCARD -> discardEntity(level, event.data());
            case LEVEL_TIME -> applyLevelTime(level, event.data());
            case LEVEL_WEATHER -> applyLevelWeather(level, event.data());
            case PLAYER_TELEPORT -> applyPlayerTeleport(server, event.data(), true);
        }
    }

    public static void applyReverse(MinecraftServer server, ChronologyEvent event, @Nullable UUID tardisId) {
        applyReverse(server, event, tardisId, null, null);
    }

    /**
     * Mirrors applyForward: spawn and discard swap roles and block changes use the "before" state.
     * Time and weather read their "before" sub-tag, while the forward path reads the same fields
     * from the top level of the event data.
     */
    private static void applyReverse(
            MinecraftServer server,
            ChronologyEvent event,
            @Nullable UUID tardisId,
            @Nullable TardisData tardis,
            @Nullable Set<Long> dirtyChunks
    ) {
        ServerLevel level = server.getLevel(event.dimension());
        if (level == null) {
            return;
        }
        if (ChronologyGuard.isProtectedDimension(event.dimension())) {
            return;
        }
        switch (event.type()) {
            case BLOCK_CHANGE -> applyBlockChange(level, event.data(), false, tardisId, tardis, dirtyChunks);
            case ENTITY_SPAWN -> discardEntity(level, event.data());
            case ENTITY_DISCARD -> spawnEntity(level, event.data());
            case LEVEL_TIME -> applyLevelTime(level, event.data().getCompound("before"));
            case LEVEL_WEATHER -> applyLevelWeather(level, event.data().getCompound("before"));
            case PLAYER_TELEPORT -> applyPlayerTeleport(server, event.data(), false);
        }
    }

    /**
     * Writes the recorded block state at the packed "pos" and, when present, its block entity. The
     * Tardis is resolved from the overworld saved data only if the caller did not pass one.
     * Protected positions are skipped, and so are unloaded ones, so no chunk is loaded here.
     */
    private static void applyBlockChange(ServerLevel level, CompoundTag data, boolean forward,
                                         @Nullable UUID tardisId, @Nullable TardisData tardis,
                                         @Nullable Set<Long> dirtyChunks) {
        BlockPos pos = BlockPos.of(data.getLong("pos"));
        if (tardis == null && tardisId != null && level.getServer() != null) {
            tardis = TardisSavedData.get(level.getServer().overworld()).get(tardisId).orElse(null);
        }
        if (ChronologyGuard.isProtectedPosition(level, pos, tardis)) {
            return;
        }
        if (!level.isLoaded(pos)) {
            return;
        }
        CompoundTag stateTag = forward ? data.getCompound("after") : data.getCompound("before");
        BlockState state = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), stateTag);
        // Flag 1 asks for neighbour updates without the client-sync bit, so players see the change
        // through the chunk resend driven by dirtyChunks.
        level.setBlock(pos, state, 1);
        // Example: x = -17 and z = 40 give chunk -2 and 2, so the key is (-2L << 32) | 2. The mask
        // stops a negative Z from filling the high bits with ones.
        if (dirtyChunks != null) {
            // Chunk X in the high 32 bits, chunk Z in the low 32 bits
            dirtyChunks.add((long) (pos.getX() >> 4) << 32 | pos.getZ() >> 4 & 0xffffffffL);
        }

        // Forward reads "be", reverse reads "beBefore" (the block entity the recorder saw), and an
        // empty tag on either side means there is nothing to load.
        CompoundTag beTag = forward ? data.getCompound("be") : data.getCompound("beBefore");
        if (!beTag.isEmpty()) {
            // A null result leaves whatever block entity setBlock produced.
            BlockEntity be = BlockEntity.loadStatic(pos, state, beTag, level.registryAccess());
            if (be != null) {
                level.setBlockEntity(be);
            }
        }
    }

    /**
     * Recreates an entity from its saved tag, passengers included, via loadEntityRecursive. An
     * unknown "id" ends the call before any load is attempted.
     */
    private static void spawnEntity(ServerLevel level, CompoundTag data) {
        CompoundTag entityTag = data.getCompound("entity");
        EntityType<?> type = EntityType.byString(entityTag.getString("id")).orElse(null);
        if (type == null) {
            return;
        }
        Entity entity = EntityType.loadEntityRecursive(entityTag, level, e -> e);
        if (entity != null) {
            level.addFreshEntity(entity);
        }
    }

    /**
     * Removes the entity with the recorded "uuid" only if it is in this level now. Applying the
     * same discard twice does nothing the second time.
     */
    private static void discardEntity(ServerLevel level, CompoundTag data) {
        UUID uuid = data.getUUID("uuid");
        Entity entity = level.getEntity(uuid);
        if (entity != null) {
            entity.discard();
        }
    }

    /**
     * Only a tag carrying "dayTime" changes the clock; any other tag leaves level time as it is.
     */
    private static void applyLevelTime(ServerLevel level, CompoundTag data) {
        if (data.contains("dayTime")) {
            level.setDayTime(data.getLong("dayTime"));
        }
    }

    /**
     * A "clear" tag sets clear weather for clearDuration with rain and thunder off. Otherwise the
     * clear timer is zeroed and the rain and thunder flags come from the tag.
     */
    private static void applyLevelWeather(ServerLevel level, CompoundTag data) {
        if (data.getBoolean("clear")) {
            level.setWeatherParameters(data.getInt("clearDuration"), data.getInt("rainDuration"), false, false);
        } else {
            level.setWeatherParameters(0, data.getInt("rainDuration"), data.getBoolean("raining"), data.getBoolean("thundering"));
        }
    }

    /**
     * Moves an online player to the recorded "to" side going forward, or the "from" side in
     * reverse. The player lands centred on the block (x and z plus 0.5) and keeps their current
     * rotation. Offline players and unloaded dimensions are skipped.
     */
    private static void applyPlayerTeleport(MinecraftServer server, CompoundTag data, boolean forward) {
        UUID uuid = data.getUUID("player");
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player == null) {
            return;
        }
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(
                forward ? data.getString("toDim") : data.getString("fromDim")
        ));
        ServerLevel level = server.getLevel(dim);
        if (level == null) {
            return;
        }
        BlockPos pos = BlockPos.of(forward ? data.getLong("toPos") : data.getLong("fromPos"));
        player.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getYRot(), player.getXRot());
    }

    /**
     * Restores each snapshot chunk saved under snapshots/<tick>/<dimension>/ for the checkpoint,
     * in every dimension that ChronologyGuard allows relative to the center dimension. With a
     * session, only chunks inside its bubble are restored and its Tardis is passed to
     * restoreChunk. Without one, the center is taken as the overworld and every chunk file in the
     * allowed dimensions is restored.
     */
    public static void restoreCheckpoint(MinecraftServer server, long checkpointTick, @Nullable ChronologySession session) throws IOException {
        int radius = session != null ? session.bubbleRadius() : TardisConfig.CHRONOLOGY_BUBBLE_RADIUS.get();
        BlockPos center = session != null ? session.center() : BlockPos.ZERO;
        ResourceKey<Level> centerDim = session != null ? session.centerDimension() : Level.OVERWORLD;

        Path tickDir = ChronologyStorage.root(server).resolve("snapshots").resolve(Long.toString(checkpointTick));
        if (!Files.isDirectory(tickDir)) {
            return;
        }
        for (ResourceKey<Level> dim : ChronologyStorage.listSnapshotDimensions(server, checkpointTick)) {
            if (!ChronologyGuard.shouldRestoreIn(dim, centerDim)) {
                continue;
            }
            ServerLevel level = server.getLevel(dim);
            if (level == null) {
                continue;
            }
            Path dimDir = tickDir.resolve(ChronologyStorage.encodeDimension(dim));
            if (!Files.isDirectory(dimDir)) {
                continue;
            }
            try (Stream<Path> stream = Files.list(dimDir)) {
                stream.filter(p -> p.getFileName().toString().startsWith("chunk_"))
                        .forEach(path -> {
                            String name = path.getFileName().toString();
                            // File names follow chunk_<x>_<z>.nbt: "chunk_-3_5.nbt" becomes
                            // ["chunk", "-3", "5"]. The minus sign survives because only
                            // underscores split the name.
                            String[] parts = name.replace(".nbt", "").split("_");
                            if (parts.length < 3) {
                                return;
                            }
                            int chunkX = Integer.parseInt(parts[1]);
                            int chunkZ = Integer.parseInt(parts[2]);
                            if (session != null
                                    && !ChronologySnapshotManager.chunkInBubble(level, chunkX, chunkZ, centerDim, center, radius)) {
                                return;
                            }
                            // A failed read of one chunk is logged and the other chunks are still
                            // restored. Only an error while listing the directory propagates.
                            try {
                                CompoundTag tag = ChronologyStorage.readChunkSnapshot(server, checkpointTick, dim, chunkX, chunkZ);
                                if (tag != null) {
                                    UUID tardisId = session != null ? session.tardisId() : null;
                                    ChronologySnapshotManager.restoreChunk(level, tag, tardisId);
                                }
                            } catch (IOException e) {
                                TardisMod.LOGGER.warn("Restore chunk {} failed: {}", path, e.getMessage());
                            }
                        });
            }
        }
    }

    /**
     * Returns the events in the span (min, max] of the two bounds, so the order of fromExclusive
     * and toInclusive does not matter here; bounds 100 and 50 read ticks 51 through 100. Stored
     * and pending events are merged and kept only when ChronologyGuard says they affect the
     * session. They are then sorted by tick, ascending for forward and descending for reverse.
     */
    public static List<ChronologyEvent> collectReplayEvents(
            MinecraftServer server,
            long fromExclusive,
            long toInclusive,
            boolean forward,
            @Nullable ChronologySession session
    ) throws IOException {
        long min = Math.min(fromExclusive, toInclusive);
        long max = Math.max(fromExclusive, toInclusive);
        ResourceKey<Level> centerDim = session != null ? session.centerDimension() : null;
        List<ChronologyEvent> events = new ArrayList<>(ChronologyStorage.readEventsBetween(server, min + 1, max, centerDim, session));
        events.addAll(ChronologyEngine.pendingEventsBetween(min + 1, max));
        if (session != null) {
            events = events.stream()
                    .filter(e -> ChronologyGuard.affectsEvent(e, session))
                    .toList();
        }
        // toList gives an unmodifiable list, so it is copied before sorting.
        events = new ArrayList<>(events);
        events.sort((a, b) -> Long.compare(a.tick(), b.tick()));
        // List.sort is stable, so events that share a tick keep their read order, stored before
        // pending, in both directions.
        if (!forward) {
            events.sort((a, b) -> Long.compare(b.tick(), a.tick()));
        }
        return events;
    }

    /**
     * Gives the index at which a batch stopped and how many events it actually applied.
     */
    public record BatchResult(int nextIndex, int eventsApplied) {
    }

    /**
     * Applies events from startIndex until budget events have been applied or the list ends, and
     * returns the index to resume from. Events outside fromExclusive < tick <= toInclusive are
     * stepped over without using budget. Example: ten in-range events with start 4 and budget 3
     * apply indexes 4 to 6 and return (7, 3). session must be non-null, and the Tardis is looked
     * up once for the whole batch. Chunks are only collected into dirtyChunks; resending them is
     * left to the caller.
     */
    public static BatchResult applyReplayBatch(
            MinecraftServer server,
            List<ChronologyEvent> events,
            int startIndex,
            int budget,
            long fromExclusive,
            long toInclusive,
            boolean forward,
            ChronologySession session,
            Set<Long> dirtyChunks
    ) {
        UUID tardisId = session.tardisId();
        TardisData tardis = TardisSavedData.get(server.overworld()).get(tardisId).orElse(null);
        int applied = 0;
        int index = startIndex;
        ChronologyEngine.beginReplay();
        try {
            while (index < events.size() && applied < budget) {
                ChronologyEvent event = events.get(index++);
                if (event.tick() <= fromExclusive || event.tick() > toInclusive) {
                    continue;
                }
                if (forward) {
                    applyForward(server, event, tardisId, tardis, dirtyChunks);
                } else {
                    applyReverse(server, event, tardisId, tardis, dirtyChunks);
                }
                applied++;
            }
        } finally {
            ChronologyEngine.endReplay();
        }
        return new BatchResult(index, applied);
    }

    /**
     * Replays a tick range only for the events that touch one chunk, then resends the chunks it
     * changed in the session's center dimension. The full range is still collected and sorted
     * first.
     */
    public static void replayChunkRange(
            MinecraftServer server,
            long fromExclusive,
            long toInclusive,
            boolean forward,
            ChronologySession session,
            LevelChunk chunk
    ) throws IOException {
        int chunkX = chunk.getPos().x;
        int chunkZ = chunk.getPos().z;
        List<ChronologyEvent> events = collectReplayEvents(server, fromExclusive, toInclusive, forward, session);
        UUID tardisId = session.tardisId();
        TardisData tardis = TardisSavedData.get(server.overworld()).get(tardisId).orElse(null);
        Set<Long> dirtyChunks = new HashSet<>();
        ChronologyEngine.beginReplay();
        try {
            for (ChronologyEvent event : events) {
                if (event.tick() <= fromExclusive || event.tick() > toInclusive) {
                    continue;
                }
                if (!eventAffectsChunk(event, chunkX, chunkZ)) {
                    continue;
                }
                if (forward) {
                    applyForward(server, event, tardisId, tardis, dirtyChunks);
                } else {
                    applyReverse(server, event, tardisId, tardis, dirtyChunks);
                }
            }
            nudgeDirtyChunks(server, session.centerDimension(), dirtyChunks);
        } finally {
            ChronologyEngine.endReplay();
        }
    }

    /**
     * Tests membership by chunk coordinates (block >> 4). Entity events use the first and third
     * entries of the tag's "Pos" list (NBT list type 9 holding doubles, type 6). An entity tag
     * without "Pos" counts for every chunk, and so does a discard event with no "entity" tag. Time
     * and weather events count for every chunk and teleports for none.
     */
    private static boolean eventAffectsChunk(ChronologyEvent event, int chunkX, int chunkZ) {
        return switch (event.type()) {
            case BLOCK_CHANGE -> {
                BlockPos pos = BlockPos.of(event.data().getLong("pos"));
                yield pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ;
            }
            case ENTITY_SPAWN, ENTITY_DISCARD -> {
                CompoundTag entity = event.data().getCompound("entity");
                if (entity.contains("Pos", 9)) {
                    ListTag list = entity.getList("Pos", 6);
                    int ex = Mth.floor(list.getDouble(0)) >> 4;
                    int ez = Mth.floor(list.getDouble(2)) >> 4;
                    yield ex == chunkX && ez == chunkZ;
                }
                yield true;
            }
            case LEVEL_TIME, LEVEL_WEATHER -> true;
            case PLAYER_TELEPORT -> false;
        };
    }

    /**
     * Applies a whole tick range in one pass and returns the number of events applied, collecting
     * them the same way as collectReplayEvents. Without a session nothing is filtered and no
     * Tardis is looked up. The changed chunks are then resent in every level, because centerDim is
     * null.
     */
    public static int replayRange(
            MinecraftServer server,
            long fromExclusive,
            long toInclusive,
            boolean forward,
            @Nullable ChronologySession session
    ) throws IOException {
        long min = Math.min(fromExclusive, toInclusive);
        long max = Math.max(fromExclusive, toInclusive);
        ResourceKey<Level> centerDim = session != null ? session.centerDimension() : null;
        List<ChronologyEvent> events = new ArrayList<>(ChronologyStorage.readEventsBetween(server, min + 1, max, centerDim, session));
        events.addAll(ChronologyEngine.pendingEventsBetween(min + 1, max));
        if (session != null) {
            events = events.stream()
                    .filter(e -> ChronologyGuard.affectsEvent(e, session))
                    .toList();
        }
        events = new ArrayList<>(events);
        events.sort((a, b) -> Long.compare(a.tick(), b.tick()));

        UUID tardisId = session != null ? session.tardisId() : null;
        TardisData tardis = null;
        if (tardisId != null) {
            tardis = TardisSavedData.get(server.overworld()).get(tardisId).orElse(null);
        }
        if (!forward) {
            events.sort((a, b) -> Long.compare(b.tick(), a.tick()));
        }

        Set<Long> dirtyChunks = new HashSet<>();
        ChronologyEngine.beginReplay();
        int applied = 0;
        try {
            for (ChronologyEvent event : events) {
                if (event.tick() <= fromExclusive || event.tick() > toInclusive) {
                    continue;
                }
                if (forward) {
                    applyForward(server, event, tardisId, tardis, dirtyChunks);
                } else {
                    applyReverse(server, event, tardisId, tardis, dirtyChunks);
                }
                applied++;
            }
            nudgeDirtyChunks(server, centerDim, dirtyChunks);
        } finally {
            ChronologyEngine.endReplay();
        }
        return applied;
    }

    /**
     * Resends every dirty chunk, removing each key from the set as it goes.
     */
    public static void nudgeDirtyChunks(MinecraftServer server, @Nullable ResourceKey<Level> dimension, Set<Long> dirtyChunks) {
        nudgeDirtyChunks(server, dimension, dirtyChunks, Integer.MAX_VALUE);
    }

    /**
     * maxChunks caps how many keys are taken. Keys carry no dimension, so without a dimension each
     * taken key is nudged in every level.
     */
    public static void nudgeDirtyChunks(MinecraftServer server, @Nullable ResourceKey<Level> dimension,
                                        Set<Long> dirtyChunks, int maxChunks) {
        if (dirtyChunks.isEmpty() || maxChunks <= 0) {
            return;
        }
        // With a dimension the keys are drained from the caller's set, but if that dimension is
        // not loaded the set is left unchanged. Example: five keys and maxChunks 2 resend two
        // chunks and leave three for the next call.
        if (dimension != null) {
            ServerLevel level = server.getLevel(dimension);
            if (level != null) {
                nudgeDirtyChunks(level, dirtyChunks, maxChunks);
            }
            return;
        }
        // Without a dimension the batch is first taken out of the caller's set. Each level then
        // gets its own copy, because the level overload empties whatever set it is given.
        Set<Long> batch = new HashSet<>();
        Iterator<Long> it = dirtyChunks.iterator();
        while (it.hasNext() && batch.size() < maxChunks) {
            batch.add(it.next());
            it.remove();
        }
        for (ServerLevel level : server.getAllLevels()) {
            nudgeDirtyChunks(level, new HashSet<>(batch));
        }
    }

    /**
     * Removes up to maxChunks keys, decoding chunk X from the high 32 bits and Z from the low 32;
     * this reverses the packing in applyBlockChange. Chunks not loaded in this level are dropped
     * but still count toward the cap, so nothing is loaded just to be resent. Returns how many
     * keys were taken.
     */
    private static int nudgeDirtyChunks(ServerLevel level, Set<Long> dirtyChunks, int maxChunks) {
        int nudged = 0;
        Iterator<Long> it = dirtyChunks.iterator();
        while (it.hasNext() && nudged < maxChunks) {
            long key = it.next();
            it.remove();
            int chunkX = (int) (key >> 32);
            int chunkZ = (int) key;
            if (!level.hasChunk(chunkX, chunkZ)) {
                nudged++;
                continue;
            }
            LevelChunk chunk = level.getChunk(chunkX, chunkZ);
            // Resends the whole chunk to every player tracking it.
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    chunk, level.getLightEngine(), null, null);
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunk.getPos(), false)) {
                player.connection.send(packet);
            }
            nudged++;
        }
        return nudged;
    }

    private static void nudgeDirtyChunks(ServerLevel level, Set<Long> dirtyChunks) {
        nudgeDirtyChunks(level, dirtyChunks, Integer.MAX_VALUE);
    }
}
