/*
 * Listens to NeoForge server events and turns world changes into ChronologyEvent records passed to
 * ChronologyEngine.record. These changes are block edits, entity spawns and destruction, player
 * dimension changes, and periodic time and weather samples. Every record is stamped with the
 * overworld's ChronologyIndex tick, so all dimensions share one clock. Most handlers skip work
 * while ChronologyEngine is replaying, so a replay does not record itself. Two static maps carry
 * state between calls: departure positions, written by onTravelToDimension and removed by
 * onPlayerChangedDimension, and the last weather sample for each dimension, cleared when that
 * level loads.
 */
package com.garnelia.gallifreyslegacy.chronology;

import com.garnelia.gallifreyslegacy.config.TardisConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ChronologyEvents {
    /** Where each player stood before a dimension change, for the PLAYER_TELEPORT record. */
    private static final Map<UUID, Long> DEPARTURES = new ConcurrentHashMap<>();
    /** The weather each dimension had at its last sample, for the LEVEL_WEATHER record's "before". */
    private static final Map<ResourceKey<Level>, CompoundTag> WEATHER = new ConcurrentHashMap<>();

    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        // Dropping the old sample makes the first sample after a load a fresh baseline, so it is
        // not compared with weather from before the load.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        WEATHER.remove(level.dimension());
        ChronologyEngine.onDimensionFirstLoad(level);
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.isClientSide()) return;
        // Only full LevelChunks are passed on; other chunk types that the event carries are
        // ignored.
        if (event.getChunk() instanceof LevelChunk chunk) {
            ChronologyEngine.onChunkLoad(level, chunk);
        }
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.isClientSide()) return;
        if (ChronologyEngine.isReplaying()) return;
        BlockPos pos = event.getPos();
        BlockState before = event.getState();
        // The event fires while the block is still in place, so the fluid state of a waterlogged
        // block yields water as the after state; otherwise its legacy block is air.
        BlockState after = level.getFluidState(pos).createLegacyBlock();
        recordBlockChange(level, pos, before, after);
    }

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.isClientSide()) return;
        if (ChronologyEngine.isReplaying()) return;
        BlockPos pos = event.getPos();
        BlockState after = event.getPlacedBlock();
        // The snapshot holds the state that was replaced, which is recorded as before.
        BlockState before = event.getBlockSnapshot().getState();
        recordBlockChange(level, pos, before, after);
    }

    @SubscribeEvent
    public void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (ChronologyEngine.isReplaying()) return;
        // Each affected block is read before it is destroyed, and its after state is always
        // recorded as air.
        for (BlockPos pos : event.getAffectedBlocks()) {
            BlockState before = level.getBlockState(pos);
            recordBlockChange(level, pos, before, Blocks.AIR.defaultBlockState());
        }
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.isClientSide()) return;
        if (ChronologyEngine.isReplaying()) return;
        if (!ChronologyGuard.shouldRecordIn(level)) return;
        // Entities read back from disk already existed, so they are not new spawns.
        if (event.loadedFromDisk()) return;
        Entity entity = event.getEntity();
        // Players are never recorded as spawns or discards.
        if (entity instanceof Player) return;
        long tick = ChronologyIndex.get(level.getServer().overworld()).currentTick();
        CompoundTag data = new CompoundTag();
        data.putUUID("uuid", entity.getUUID());
        CompoundTag entityTag = new CompoundTag();
        entity.saveWithoutId(entityTag);
        // The replayer needs the type id to respawn the entity.
        entityTag.putString("id", EntityType.getKey(entity.getType()).toString());
        data.put("entity", entityTag);
        ChronologyEngine.record(new ChronologyEvent(tick, ChronologyEventType.ENTITY_SPAWN, level.dimension(), data));
    }

    @SubscribeEvent
    public void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.isClientSide()) return;
        if (ChronologyEngine.isReplaying()) return;
        if (!ChronologyGuard.shouldRecordIn(level)) return;
        Entity entity = event.getEntity();
        if (entity instanceof Player) return;
        // Only entities that are actually destroyed count as discards, not unloads or dimension changes.
        Entity.RemovalReason reason = entity.getRemovalReason();
        // A null reason, or one that does not destroy the entity, ends the handler with nothing
        // recorded.
        if (reason == null || !reason.shouldDestroy()) return;
        long tick = ChronologyIndex.get(level.getServer().overworld()).currentTick();
        CompoundTag data = new CompoundTag();
        data.putUUID("uuid", entity.getUUID());
        CompoundTag entityTag = new CompoundTag();
        entity.saveWithoutId(entityTag);
        // The replayer needs the type id to respawn the entity.
        entityTag.putString("id", EntityType.getKey(entity.getType()).toString());
        data.put("entity", entityTag);
        ChronologyEngine.record(new ChronologyEvent(tick, ChronologyEventType.ENTITY_DISCARD, level.dimension(), data));
    }

    @SubscribeEvent
    public void onTravelToDimension(EntityTravelToDimensionEvent event) {
        // The player's position is taken here, before the move, because by the time the changed
        // event fires the player already stands in the new dimension.
        if (event.getEntity() instanceof ServerPlayer player) {
            DEPARTURES.put(player.getUUID(), player.blockPosition().asLong());
        }
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (ChronologyEngine.isReplaying()) return;
        if (player.getServer() == null) return;
        long tick = ChronologyIndex.get(player.server.overworld()).currentTick();
        CompoundTag data = new CompoundTag();
        data.putUUID("player", player.getUUID());
        data.putString("fromDim", event.getFrom().location().toString());
        data.putString("toDim", event.getTo().location().toString());
        Long departure = DEPARTURES.remove(player.getUUID());
        // When no departure was stored, the arrival position is used as the from position as well.
        data.putLong("fromPos", departure != null ? departure : player.blockPosition().asLong());
        data.putLong("toPos", player.blockPosition().asLong());
        // The record is filed under the source dimension, not the destination.
        ChronologyEngine.record(new ChronologyEvent(tick, ChronologyEventType.PLAYER_TELEPORT, event.getFrom(), data));
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.isClientSide()) return;
        if (ChronologyEngine.isReplaying()) return;
        if (!TardisConfig.CHRONOLOGY_ENABLED.get()) return;
        if (!ChronologyGuard.shouldRecordIn(level)) return;
        // Time and weather are sampled on game ticks divisible by 100, giving at most one
        // LEVEL_TIME event per 100 ticks per dimension, and a LEVEL_WEATHER event when the weather
        // changed since the last sample.
        if (level.getGameTime() % 100L != 0L) return;
        long tick = ChronologyIndex.get(level.getServer().overworld()).currentTick();
        CompoundTag data = new CompoundTag();
        data.putLong("dayTime", level.getDayTime());
        data.putLong("gameTime", level.getGameTime());
        ChronologyEngine.record(new ChronologyEvent(tick, ChronologyEventType.LEVEL_TIME, level.dimension(), data));
        CompoundTag weather = new CompoundTag();
        weather.putBoolean("raining", level.isRaining());
        weather.putBoolean("thundering", level.isThundering());
        // put returns the previous sample, which is null on the first sample after a load, so that
        // sample only sets a baseline.
        CompoundTag before = WEATHER.put(level.dimension(), weather);
        if (before == null || before.equals(weather)) return;
        // The "before" tag is added to a copy, so the map's stored sample stays a plain raining
        // and thundering pair.
        CompoundTag change = weather.copy();
        change.put("before", before);
        ChronologyEngine.record(new ChronologyEvent(tick, ChronologyEventType.LEVEL_WEATHER, level.dimension(), change));
    }

    /**
     * Nothing is recorded for guarded levels, for changes involving a TARDIS block, or when the
     * before and after states are equal.
     */
    private static void recordBlockChange(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        if (!ChronologyGuard.shouldRecordIn(level)) return;
        if (ChronologyGuard.isTardisBlock(before) || ChronologyGuard.isTardisBlock(after)) return;
        if (before.equals(after)) return;
        long tick = ChronologyIndex.get(level.getServer().overworld()).currentTick();
        CompoundTag data = new CompoundTag();
        data.putLong("pos", pos.asLong());
        data.put("before", NbtUtils.writeBlockState(before));
        data.put("after", NbtUtils.writeBlockState(after));
        // The block entity at pos is stored as beBefore only while the level still holds the before state.
        BlockEntity beBefore = level.getBlockState(pos).equals(before) ? level.getBlockEntity(pos) : null;
        if (beBefore != null) {
            data.put("beBefore", beBefore.saveWithFullMetadata(level.registryAccess()));
        }
        ChronologyEngine.record(new ChronologyEvent(tick, ChronologyEventType.BLOCK_CHANGE, level.dimension(), data));
    }
}
