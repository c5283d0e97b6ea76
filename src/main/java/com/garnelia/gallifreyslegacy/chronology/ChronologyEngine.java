/*
 * Records world changes as buffered events and periodic chunk snapshots against a tick counter
 * kept in an overworld-held index. It also lets a TARDIS open a session that rewinds the area
 * around its exterior to an earlier tick and later puts the present back. onServerTick drives
 * recording: it advances the index tick, flushes buffered events to storage every flush interval,
 * and spreads checkpoint snapshots over several ticks. Engage, travel, scrub and return requests
 * first pass registered policies and cancellable Pre events. They then run ungated checks and hand
 * the actual replay to a scheduler, whose completion callback updates the session, saved data,
 * power and client sync. A replay-depth counter stops recording while replays run, so replayed
 * changes are not written back as new events.
 */
package com.garnelia.gallifreyslegacy.chronology;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.event.TardisChronoEngageEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisChronoReturnEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisChronoScrubEvent;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;
import com.garnelia.gallifreyslegacy.api.spi.ChronologyPolicy;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.api.tardis.Hooks;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;
import com.garnelia.gallifreyslegacy.network.ChronologySyncPayload;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.power.PowerBus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static state and methods; the private constructor below prevents instances, so every
 * counter and buffer here is shared server-wide.
 */
public final class ChronologyEngine {
   /**
    * Nesting counter for replays in progress: any value above zero counts as replaying, which
    * makes record and the tick-time recording path do nothing. For example, begin, begin, end
    * leaves it at 1, so recording stays off until the second end.
    */
   private static final AtomicInteger REPLAY_DEPTH = new AtomicInteger();
   /**
    * Events recorded but not yet written to storage; every read and write of this list
    * synchronizes on the list itself.
    */
   private static final List<ChronologyEvent> PENDING = new ArrayList<>();
   /**
    * Ticks counted since the last flush; it resets to zero when it reaches the configured flush
    * interval and in clearRuntime.
    */
   private static int flushCounter;
   /**
    * Number of chunk snapshots a spread checkpoint writes per server tick. With 10 shots the
    * writes go 4, 4, 2 over three ticks.
    */
   private static final int CHECKPOINT_BATCH = 4;
   /**
    * The checkpoint whose snapshots are still being written, or null. While it is non-null no new
    * checkpoint starts, even on a tick that is a multiple of the interval.
    */
   @Nullable
   private static SpreadCheckpoint SPREAD_CHECKPOINT;
   /**
    * Event count of the most recent successful engage replay, set only inside the engage
    * completion callback and exposed through lastEngageEventCount().
    */
   private static int lastEngageEventCount;

   private ChronologyEngine() {
   }

   /**
    * Any nesting depth above zero counts, so nested begin/end pairs keep the state until the
    * outermost end.
    */
   public static boolean isReplaying() {
      return REPLAY_DEPTH.get() > 0;
   }

   /**
    * Must be paired with endReplay, normally in a finally block, or recording stays off for good.
    */
   public static void beginReplay() {
      REPLAY_DEPTH.incrementAndGet();
   }

   /**
    * Clamped at zero so an unmatched extra call cannot leave the counter negative and make a later
    * beginReplay fail to register.
    */
   public static void endReplay() {
      REPLAY_DEPTH.updateAndGet(v -> Math.max(0, v - 1));
   }

   /**
    * Startup sequence: create the storage folders, take a baseline for each loaded dimension that
    * lacks one, then rebuild sessions saved before the last shutdown. A failure creating the
    * folders is only logged and startup continues.
    */
   public static void onServerStarted(MinecraftServer server) {
      try {
         ChronologyStorage.ensureDirs(server);
      } catch (IOException e) {
         TardisMod.LOGGER.warn("Could not initialise chronology storage: {}", e.getMessage());
      }

      // onDimensionFirstLoad skips levels that already have a baseline, so calling it for every
      // loaded level here only snapshots dimensions never seen before.
      for (ServerLevel level : server.getAllLevels()) {
         onDimensionFirstLoad(level);
      }

      // Runs after the baselines, so restored sessions see an index that already has checkpoints
      // for every loaded dimension.
      restorePersistedSessions(server);
   }

   /**
    * Rebuilds in-memory sessions from the saved chronology fields of each TardisData. A session is
    * dropped, and its saved fields cleared, when it lacks a center dimension or position, or when
    * its present stash folder is gone. The stash is what returnToPresent restores from, so without
    * it the session could not finish.
    */
   private static void restorePersistedSessions(MinecraftServer server) {
      TardisSavedData saved = TardisSavedData.get(server.overworld());

      for (TardisData data : saved.all().values()) {
         // Only TardisData entries flagged as having an active session are considered; the rest
         // are left untouched.
         if (data.chronoSessionActive()) {
            // A missing center makes a session unusable, so its fields are cleared and the saved
            // data marked dirty.
            if (data.chronoCenterDimension() == null || data.chronoCenterPos() == null) {
               data.clearChronoSession();
               saved.setDirty();
            } else {
               // The stash is checked only as a folder; its chunk files are not read here.
               Path stash = ChronologyStorage.presentStashDir(server, data.id());
               if (!Files.isDirectory(stash)) {
                  data.clearChronoSession();
                  saved.setDirty();
               } else {
                  ChronologySession session = new ChronologySession(
                     data,
                     data.chronoAnchorTick(),
                     data.chronoCenterPos(),
                     data.chronoCenterDimension(),
                     data.chronoBubbleRadius(),
                     data.chronoFullDimension()
                  );
                  // Only the view tick is restored here, and no replay runs in this method. The
                  // session simply resumes claiming the tick it last showed.
                  session.setViewTick(data.chronoViewTick());
                  ChronologySessionManager.put(session);
               }
            }
         }
      }
   }

   /**
    * Called every server tick. The chronology hooks and the replay scheduler always tick.
    * Recording, flushing and checkpointing only happen when chronology is enabled and no replay is
    * running, so the index tick also stands still during replays.
    */
   public static void onServerTick(MinecraftServer server) {
      // Listeners and scheduled replays progress even when chronology is disabled or a replay is
      // already running.
      Hooks.fireChronologyTick(server);
      ChronologyReplayScheduler.tick(server);
      if (TardisConfig.CHRONOLOGY_ENABLED.get() && !isReplaying()) {
         ChronologyIndex index = ChronologyIndex.get(server.overworld());
         index.advanceTick();
         flushCounter++;
         // With an interval of 20 the buffer is written on every 20th counted tick; events
         // recorded in between wait in PENDING.
         if (flushCounter >= TardisConfig.CHRONOLOGY_FLUSH_INTERVAL.get()) {
            flushCounter = 0;
            flushPending(server, index);
         }

         long tick = index.currentTick();
         // A checkpoint starts when the index tick is an exact multiple of the checkpoint interval
         // and none is still draining. If the previous one is still draining, that multiple is
         // skipped rather than queued. For example, with interval 1200, tick 2400 starts one.
         if (SPREAD_CHECKPOINT == null && tick % TardisConfig.CHRONOLOGY_CHECKPOINT_INTERVAL.get().intValue() == 0L) {
            List<ChronologyEngine.ChunkShot> shots = checkpointShots(server);
            // No chunk qualified, so the checkpoint tick is registered at once without any
            // snapshot files.
            if (shots.isEmpty()) {
               finishCheckpoint(index, tick);
            } else {
               SPREAD_CHECKPOINT = new ChronologyEngine.SpreadCheckpoint(tick, shots);
            }
         }

         // Draining also runs on the tick the checkpoint was created, so its first batch is
         // written immediately.
         if (SPREAD_CHECKPOINT != null) {
            SPREAD_CHECKPOINT.drain(server, CHECKPOINT_BATCH);
            if (SPREAD_CHECKPOINT.done()) {
               // The checkpoint is registered in the index only after every shot is written, and
               // under the tick captured when it started, not the current tick.
               finishCheckpoint(index, SPREAD_CHECKPOINT.tick);
               SPREAD_CHECKPOINT = null;
            }
         }
      }
   }

   /**
    * Takes a one-time baseline for a dimension: snapshots the chunks collectLoadedChunks finds and
    * registers the current tick as a checkpoint. Replays of that dimension then have a starting
    * state. Protected dimensions and a disabled config are skipped.
    */
   public static void onDimensionFirstLoad(ServerLevel level) {
      MinecraftServer server = level.getServer();
      if (TardisConfig.CHRONOLOGY_ENABLED.get() && server != null) {
         if (!ChronologyGuard.isProtectedDimension(level.dimension())) {
            ChronologyIndex index = ChronologyIndex.get(server.overworld());
            ResourceKey<Level> dim = level.dimension();
            // The baseline flag makes this idempotent: a second load of the same dimension does
            // nothing.
            if (!index.hasBaseline(dim)) {
               TardisMod.LOGGER.info("Chronology baseline snapshot for {}", dim.location());
               long tick = index.currentTick();
               snapshotLoadedChunks(server, level, tick);
               index.markBaseline(dim);
               // The snapshot files and the checkpoint share the same tick, so a restore from this
               // checkpoint reads exactly these files.
               index.addCheckpoint(tick);
               index.setDirty();
            }
         }
      }
   }

   /**
    * Buffers an event for the next flush. Events are dropped when chronology is disabled or a
    * replay is running, so replayed block changes are not recorded as new history.
    */
   public static void record(ChronologyEvent event) {
      if (TardisConfig.CHRONOLOGY_ENABLED.get() && !isReplaying()) {
         synchronized (PENDING) {
            PENDING.add(event);
         }
      }
   }

   /**
    * Writes all buffered events in one append. The buffer is copied and cleared under the lock, so
    * the slower storage write runs without holding it.
    */
   public static void flushPending(MinecraftServer server, ChronologyIndex index) {
      List<ChronologyEvent> batch;
      synchronized (PENDING) {
         if (PENDING.isEmpty()) {
            return;
         }

         // Copying before clearing lets other callers keep recording into the emptied list while
         // the write is in progress.
         batch = new ArrayList<>(PENDING);
         PENDING.clear();
      }

      try {
         ChronologyStorage.appendEvents(server, index, batch);
      } catch (IOException e) {
         TardisMod.LOGGER.warn("Failed flushing chronology events: {}", e.getMessage());
         synchronized (PENDING) {
            // On failure the batch is put back at the front, so it stays ahead of events recorded
            // meanwhile. For example, batch [a, b] plus a newly recorded c gives [a, b, c], and
            // the next flush retries in order.
            PENDING.addAll(0, batch);
         }
      }
   }

   /**
    * Synchronous checkpoint: writes every shot in this call and then registers the tick, unlike
    * the spread checkpoint that onServerTick drains a few chunks per tick.
    */
   public static void writeCheckpoint(MinecraftServer server, ChronologyIndex index, long tick) {
      for (ChronologyEngine.ChunkShot shot : checkpointShots(server)) {
         shot.write(server, tick);
      }

      finishCheckpoint(index, tick);
   }

   /**
    * Registers the tick as a checkpoint and marks the index dirty so it is saved.
    */
   private static void finishCheckpoint(ChronologyIndex index, long tick) {
      index.addCheckpoint(tick);
      index.setDirty();
      TardisMod.LOGGER.debug("Chronology checkpoint at tick {}", tick);
   }

   /**
    * Gathers the chunks a checkpoint should snapshot from two sources. The first is loaded chunks
    * near the first player in each unprotected level that has players. The second is the doorway
    * chunks around each TARDIS exterior. A chunk that is in both sources gets two shots with
    * different centers.
    */
   private static List<ChronologyEngine.ChunkShot> checkpointShots(MinecraftServer server) {
      List<ChronologyEngine.ChunkShot> shots = new ArrayList<>();
      TardisSavedData saved = TardisSavedData.get(server.overworld());

      for (ServerLevel level : server.getAllLevels()) {
         // Although a dimension holding only an exterior passes this test, the inner check below
         // still needs a player, so such a dimension only gets shots from the exterior loop that
         // follows.
         if (!ChronologyGuard.isProtectedDimension(level.dimension()) && (!level.players().isEmpty() || dimensionHasExterior(saved, level.dimension()))) {
            if (!level.players().isEmpty()) {
               BlockPos center = level.players().get(0).blockPosition();

               // Every shot from this loop uses the first player's position as its capture center.
               for (LevelChunk chunk : collectLoadedChunks(level)) {
                  shots.add(new ChronologyEngine.ChunkShot(level.dimension(), chunk.getPos().x, chunk.getPos().z, center));
               }
            }
         }
      }

      // Exteriors with a missing position or dimension are skipped, as are exteriors in unloaded
      // or protected levels.
      for (TardisData data : saved.all().values()) {
         if (data.exteriorPos() != null && data.exteriorDimension() != null) {
            ServerLevel level = server.getLevel(data.exteriorDimension());
            if (level != null && !ChronologyGuard.isProtectedDimension(level.dimension())) {
               for (LevelChunk chunk : ChronologyChunkScope.doorwayChunks(level, data.exteriorPos())) {
                  shots.add(new ChronologyEngine.ChunkShot(level.dimension(), chunk.getPos().x, chunk.getPos().z, data.exteriorPos()));
               }
            }
         }
      }

      return shots;
   }

   /**
    * True when at least one TardisData has an exterior position in the given dimension. An entry
    * with a null exterior dimension simply fails the equals test.
    */
   private static boolean dimensionHasExterior(TardisSavedData saved, ResourceKey<Level> dimension) {
      for (TardisData data : saved.all().values()) {
         if (data.exteriorPos() != null && dimension.equals(data.exteriorDimension())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Lists each chunk at most once. First come the chunks under every player, then any already
    * loaded chunk in a square around the first player, or around the world spawn if there are no
    * players.
    */
   private static List<LevelChunk> collectLoadedChunks(ServerLevel level) {
      Set<LevelChunk> seen = new HashSet<>();
      List<LevelChunk> chunks = new ArrayList<>();

      // The chunk under each player is taken through getChunkAt, while the square below only takes
      // chunks for which hasChunk is true.
      for (Player player : level.players()) {
         LevelChunk chunk = level.getChunkAt(player.blockPosition());
         if (seen.add(chunk)) {
            chunks.add(chunk);
         }
      }

      // The radius never goes below 2. A configured 1 becomes 2, which checks a 5 by 5 square of
      // 25 chunk positions.
      int radius = Math.max(2, TardisConfig.CHRONOLOGY_SNAPSHOT_CHUNK_RADIUS.get());
      BlockPos center = level.players().isEmpty() ? level.getSharedSpawnPos() : level.players().get(0).blockPosition();
      // The shift by 4 turns block coordinates into chunk coordinates; for example x = 35 gives 2
      // and x = -1 gives -1.
      int cx = center.getX() >> 4;
      int cz = center.getZ() >> 4;

      // Positions that are not loaded are skipped, so the list can be shorter than the full
      // square.
      for (int dx = -radius; dx <= radius; dx++) {
         for (int dz = -radius; dz <= radius; dz++) {
            if (level.hasChunk(cx + dx, cz + dz)) {
               LevelChunk chunk = level.getChunk(cx + dx, cz + dz);
               if (seen.add(chunk)) {
                  chunks.add(chunk);
               }
            }
         }
      }

      return chunks;
   }

   /**
    * Writes one snapshot per collected chunk at the given tick. A failure on one chunk is logged
    * and the rest are still written.
    */
   private static void snapshotLoadedChunks(MinecraftServer server, ServerLevel level, long tick) {
      if (!ChronologyGuard.isProtectedDimension(level.dimension())) {
         // The capture center and vertical radius passed to each chunk capture are chosen the same
         // way as in collectLoadedChunks and the stash.
         BlockPos center = level.players().isEmpty() ? level.getSharedSpawnPos() : level.players().get(0).blockPosition();
         int vertical = presentStashVerticalRadius();

         for (LevelChunk chunk : collectLoadedChunks(level)) {
            try {
               CompoundTag tag = ChronologySnapshotManager.captureChunk(level, chunk, center, vertical);
               ChronologyStorage.writeChunkSnapshot(server, tick, level.dimension(), chunk.getPos().x, chunk.getPos().z, tag);
            } catch (IOException e) {
               TardisMod.LOGGER.warn("Chunk snapshot failed {} {}: {}", new Object[]{level.dimension().location(), chunk.getPos(), e.getMessage()});
            }
         }
      }
   }

   /**
    * Every registered policy must allow the action, and the first refusal stops the loop. With no
    * policies registered the action is always allowed. Return checks pass -1 as the target tick.
    */
   private static boolean policyAllows(MinecraftServer server, TardisData data, ChronologyPolicy.Action action, long targetTick) {
      // Skipping the wrap when there are no extensions avoids building a handle that nothing would
      // read.
      if (TardisExtensions.CHRONOLOGY_POLICIES.isEmpty()) {
         return true;
      } else {
         TardisHandle handle = ApiInternals.wrap(data);

         for (ChronologyPolicy policy : TardisExtensions.CHRONOLOGY_POLICIES.extensions()) {
            if (!policy.allow(server, handle, action, targetTick)) {
               return false;
            }
         }

         return true;
      }
   }

   @Nullable
   private static TardisData dataFor(MinecraftServer server, UUID tardisId) {
      return TardisSavedData.get(server.overworld()).get(tardisId).orElse(null);
   }

   /**
    * The policy check runs first, so a refused engage never posts the Pre event, and no Post event
    * follows either.
    */
   private static boolean gateEngage(MinecraftServer server, TardisData data, long targetTick) {
      if (!policyAllows(server, data, ChronologyPolicy.Action.ENGAGE, targetTick)) {
         return false;
      } else {
         TardisChronoEngageEvent.Pre pre = new TardisChronoEngageEvent.Pre(server, ApiInternals.wrap(data), targetTick);
         NeoForge.EVENT_BUS.post(pre);
         return !pre.isCanceled();
      }
   }

   /**
    * Reports the outcome to listeners; ok comes from isSuccess, so a scheduled replay counts as
    * success here.
    */
   private static void postEngage(MinecraftServer server, TardisData data, long targetTick, boolean ok) {
      NeoForge.EVENT_BUS.post(new TardisChronoEngageEvent.Post(server, ApiInternals.wrap(data), targetTick, ok));
   }

   /**
    * Same two-stage gate as gateEngage but for scrubs, using the SCRUB policy action and scrub
    * events.
    */
   private static boolean gateScrub(MinecraftServer server, TardisData data, long targetTick) {
      if (!policyAllows(server, data, ChronologyPolicy.Action.SCRUB, targetTick)) {
         return false;
      } else {
         TardisChronoScrubEvent.Pre pre = new TardisChronoScrubEvent.Pre(server, ApiInternals.wrap(data), targetTick);
         NeoForge.EVENT_BUS.post(pre);
         return !pre.isCanceled();
      }
   }

   private static void postScrub(MinecraftServer server, TardisData data, long targetTick, boolean ok) {
      NeoForge.EVENT_BUS.post(new TardisChronoScrubEvent.Post(server, ApiInternals.wrap(data), targetTick, ok));
   }

   /**
    * PENDING counts as success because the replay was accepted and will finish later. A null
    * result is not a success.
    */
   public static boolean isSuccess(@Nullable ChronologyEngine.ScrubResult result) {
      return result == ChronologyEngine.ScrubResult.OK || result == ChronologyEngine.ScrubResult.PENDING;
   }

   /**
    * With no session, or no saved TardisData for it, the scrub runs without policies or events.
    * Otherwise a refused gate returns CANCELLED and no Post event is posted.
    */
   public static ChronologyEngine.ScrubResult scrubTo(MinecraftServer server, @Nullable ChronologySession session, long targetTick) {
      TardisData data = session == null ? null : dataFor(server, session.tardisId());
      if (data == null) {
         return scrubToUngated(server, session, targetTick);
      } else if (!gateScrub(server, data, targetTick)) {
         return ChronologyEngine.ScrubResult.CANCELLED;
      } else {
         ChronologyEngine.ScrubResult result = scrubToUngated(server, session, targetTick);
         postScrub(server, data, targetTick, isSuccess(result));
         return result;
      }
   }

   /**
    * Target ticks beyond the index's current tick are rejected. With a session, the work goes to
    * the scheduler. Without one, the world is restored from a checkpoint and replayed forward to
    * the target in this same call, under the replay guard.
    */
   private static ChronologyEngine.ScrubResult scrubToUngated(MinecraftServer server, @Nullable ChronologySession session, long targetTick) {
      if (!TardisConfig.CHRONOLOGY_ENABLED.get()) {
         return ChronologyEngine.ScrubResult.DISABLED;
      } else {
         ChronologyIndex index = ChronologyIndex.get(server.overworld());
         long present = index.currentTick();
         // Only recorded history can be shown; a tick after the present has no events or snapshots
         // yet.
         if (targetTick > present) {
            return ChronologyEngine.ScrubResult.FUTURE_NOT_RECORDED;
         } else if (session != null) {
            if (ChronologyReplayScheduler.isBusy(session.tardisId())) {
               return ChronologyEngine.ScrubResult.BUSY;
            } else {
               return scrubSessionTo(server, session, targetTick, index);
            }
         } else if (isReplaying()) {
            return ChronologyEngine.ScrubResult.BUSY;
         } else {
            // Without a session the world is taken to be showing the present, so a target equal to
            // the current tick needs no work.
            long view = present;
            if (targetTick == view) {
               return ChronologyEngine.ScrubResult.OK;
            } else {
               // beginReplay sits outside the try and endReplay in the finally, so the depth stays
               // balanced even when the restore throws.
               beginReplay();

               try {
                  // The restore starts from the checkpoint tick the index returns for the target,
                  // and replayRange then brings the world from that tick up to the target.
                  long checkpoint = index.nearestCheckpointAtOrBefore(targetTick);

                  try {
                     ChronologyReplayer.restoreCheckpoint(server, checkpoint, null);
                     ChronologyReplayer.replayRange(server, checkpoint, targetTick, true, null);
                     return ChronologyEngine.ScrubResult.OK;
                  } catch (IOException e) {
                     TardisMod.LOGGER.error("Chronology scrub failed: {}", e.getMessage(), e);
                     return ChronologyEngine.ScrubResult.IO_ERROR;
                  }
               } finally {
                  endReplay();
               }
            }
         }
      }
   }

   /**
    * Doors must be closed. A target equal to the view tick returns OK at once. Otherwise buffered
    * events are flushed first, so the scheduled replay can read everything recorded up to now from
    * storage.
    */
   private static ChronologyEngine.ScrubResult scrubSessionTo(MinecraftServer server, ChronologySession session, long targetTick, ChronologyIndex index) {
      if (TardisApi.areAnyDoorsOpen(server, session.tardisId())) {
         return ChronologyEngine.ScrubResult.DOORS_OPEN;
      } else {
         long view = session.viewTick();
         if (targetTick == view) {
            return ChronologyEngine.ScrubResult.OK;
         } else {
            // Without this flush, events still held in PENDING would not be in storage when the
            // replay reads its range.
            flushPending(server, index);
            // This callback runs when the scheduler finishes. On error only a log is written, and
            // the session keeps its old view tick.
            return scheduleSessionReplay(server, session, view, targetTick, completion -> {
               // The steps below run only after a successful replay: world time, doorway view,
               // session view tick, saved view tick, then client sync.
               if (completion.error() != null) {
                  TardisMod.LOGGER.error("Chronology session scrub failed: {}", completion.error().getMessage(), completion.error());
               } else {
                  applyDayTimeAtTick(server, session, targetTick);
                  refreshExteriorView(server, session);
                  session.setViewTick(targetTick);
                  session.setLastEventsApplied(completion.eventsApplied());
                  TardisSavedData saved = TardisSavedData.get(server.overworld());
                  saved.get(session.tardisId()).ifPresent(d -> d.setChronoViewTick(targetTick));
                  saved.setDirty();
                  syncSessionParticipants(server, session);
                  TardisMod.LOGGER.info("Chronology session scrub: {} -> {} ({} events)", new Object[]{view, targetTick, completion.eventsApplied()});
               }
            });
         }
      }
   }

   /**
    * Returns PENDING when the scheduler accepts the job. Both an already-busy TARDIS and a refused
    * schedule map to BUSY, so callers cannot tell the two apart.
    */
   private static ChronologyEngine.ScrubResult scheduleSessionReplay(
      MinecraftServer server,
      ChronologySession session,
      long viewTick,
      long targetTick,
      Consumer<ChronologyReplayScheduler.Completion> onComplete
   ) {
      if (ChronologyReplayScheduler.isBusy(session.tardisId())) {
         return ChronologyEngine.ScrubResult.BUSY;
      } else {
         // The callback is handed to the scheduler and is not run here, so nothing in it has
         // happened by the time PENDING is returned.
         return !ChronologyReplayScheduler.schedule(server, session, viewTick, targetTick, onComplete)
            ? ChronologyEngine.ScrubResult.BUSY
            : ChronologyEngine.ScrubResult.PENDING;
      }
   }

   /**
    * Applies the last recorded level-time event at or before the target to the center dimension.
    * If the level is not loaded, or no such event exists, the time is left as it is. A read error
    * is only logged.
    */
   private static void applyDayTimeAtTick(MinecraftServer server, ChronologySession session, long targetTick) {
      ServerLevel level = server.getLevel(session.centerDimension());
      if (level != null) {
         try {
            ChronologyEvent time = ChronologyStorage.findLevelTimeAtOrBefore(server, session.centerDimension(), targetTick);
            if (time != null) {
               ChronologyReplayer.applyForward(server, time, session.tardisId());
            }
         } catch (IOException e) {
            TardisMod.LOGGER.warn("Could not apply day time at tick {}: {}", targetTick, e.getMessage());
         }
      }
   }

   /**
    * Only delegates to refreshDoorwayView; both the scrub and engage callbacks go through it.
    */
   private static void refreshExteriorView(MinecraftServer server, ChronologySession session) {
      refreshDoorwayView(server, session);
   }

   /**
    * When exterior doors open during a session, the doorway view is refreshed so the interior sees
    * the replayed exterior.
    */
   public static void onExteriorDoorsOpened(MinecraftServer server, UUID tardisId) {
      ChronologySessionManager.get(tardisId).ifPresent(session -> refreshDoorwayView(server, session));
   }

   /**
    * Pushes the replayed exterior to interior players. It syncs world state, marks one block per
    * doorway chunk as changed so the chunk is sent again, and attaches exterior chunk loaders for
    * participants who are inside the interior dimension. Nothing happens if the center level is
    * not loaded.
    */
   private static void refreshDoorwayView(MinecraftServer server, ChronologySession session) {
      ServerLevel exterior = server.getLevel(session.centerDimension());
      if (exterior != null) {
         TardisSavedData.get(server.overworld()).get(session.tardisId()).ifPresent(data -> ImmersivePortalsIntegration.syncWorldStateToInteriorPlayers(server, exterior, data.interiorDimension()));

         // Marking a single block at height 64 in the chunk's minimum corner is enough to flag the
         // chunk for resending.
         for (LevelChunk chunk : ChronologyChunkScope.doorwayChunks(exterior, session.center(), true)) {
            exterior.getChunkSource().blockChanged(new BlockPos(chunk.getPos().getMinBlockX(), 64, chunk.getPos().getMinBlockZ()));
         }

         BlockPos doorway = session.center();

         // Participants who are offline or outside the interior dimension are skipped and get no
         // chunk loader.
         for (UUID participant : session.participants()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant);
            if (player != null && player.level().dimension().equals(session.interiorDimension())) {
               ImmersivePortalsIntegration.syncWorldStateToPlayer(player, exterior);
               TardisPortalManager.attachExteriorChunkLoader(player, exterior, session.tardisId(), doorway);
            }
         }
      }
   }

   /**
    * Undoes refreshDoorwayView: releases the chronology chunk loaders and clears the portal world
    * state for interior players.
    */
   private static void releaseChronologyView(MinecraftServer server, ChronologySession session) {
      TardisPortalManager.releaseChronologyChunkLoaders(server, session.tardisId());
      TardisSavedData.get(server.overworld()).get(session.tardisId()).ifPresent(data -> ImmersivePortalsIntegration.clearWorldStateForInteriorPlayers(server, data));
   }

   public static ChronologyEngine.ScrubResult returnToPresent(MinecraftServer server, ChronologySession session) {
      return returnToPresent(server, session, null);
   }

   /**
    * Same gating pattern as scrubTo, using the RETURN policy action with target -1 and the return
    * events. Without saved data the gates are skipped, and the optional then callback runs only
    * after a successful finish.
    */
   public static ChronologyEngine.ScrubResult returnToPresent(MinecraftServer server, ChronologySession session, @Nullable Runnable then) {
      TardisData data = dataFor(server, session.tardisId());
      if (data == null) {
         return returnToPresentUngated(server, session, then);
      } else if (!policyAllows(server, data, ChronologyPolicy.Action.RETURN, -1L)) {
         return ChronologyEngine.ScrubResult.CANCELLED;
      } else {
         TardisChronoReturnEvent.Pre pre = new TardisChronoReturnEvent.Pre(server, ApiInternals.wrap(data));
         NeoForge.EVENT_BUS.post(pre);
         if (pre.isCanceled()) {
            return ChronologyEngine.ScrubResult.CANCELLED;
         } else {
            ChronologyEngine.ScrubResult result = returnToPresentUngated(server, session, then);
            NeoForge.EVENT_BUS.post(new TardisChronoReturnEvent.Post(server, ApiInternals.wrap(data), isSuccess(result)));
            return result;
         }
      }
   }

   /**
    * Refused with BUSY while any replay runs or this TARDIS has a scheduled replay, and refused
    * with DOORS_OPEN when doors are open. If the view already equals the anchor, the finishing
    * steps run synchronously. Otherwise a replay back to the anchor is scheduled and the steps run
    * in its callback.
    */
   private static ChronologyEngine.ScrubResult returnToPresentUngated(MinecraftServer server, ChronologySession session, @Nullable Runnable then) {
      // The global replay check also blocks a return while a session-less scrub is running.
      if (!isReplaying() && !ChronologyReplayScheduler.isBusy(session.tardisId())) {
         if (TardisApi.areAnyDoorsOpen(server, session.tardisId())) {
            return ChronologyEngine.ScrubResult.DOORS_OPEN;
         } else {
            long view = session.viewTick();
            long anchor = session.anchorTick();
            // Finishing steps, all under the replay guard. In order: restore the stash, release
            // the view, clear the saved session, tell participants the session is inactive, remove
            // the session, then run the optional callback. A stash failure stops after resetting
            // the view tick, so the session stays registered.
            Runnable finish = () -> {
               beginReplay();

               try {
                  try {
                     restorePresentStash(server, session);
                  } catch (UncheckedIOException e) {
                     // The world already shows the anchor; the session and its stash stay so a
                     // later return retries the restore.
                     session.setViewTick(anchor);
                     // The finally block below still calls endReplay after this early return.
                     return;
                  }
                  releaseChronologyView(server, session);
                  session.setViewTick(anchor);
                  TardisSavedData saved = TardisSavedData.get(server.overworld());
                  saved.get(session.tardisId()).ifPresent(TardisData::clearChronoSession);
                  saved.setDirty();

                  // Participants receive active = false, with the anchor as both the view and the
                  // anchor tick.
                  for (UUID participant : session.participants()) {
                     ServerPlayer player = server.getPlayerList().getPlayer(participant);
                     if (player != null) {
                        sendSync(player, false, anchor, anchor);
                        player.displayClientMessage(Component.translatable("gallifreys_legacy.chrono.return.done", new Object[]{anchor}), true);
                     }
                  }

                  // Removal comes last among the state changes, so a session still present after
                  // finish means the restore failed.
                  ChronologySessionManager.remove(session.tardisId());
                  if (then != null) {
                     then.run();
                  }
               } finally {
                  endReplay();
               }
            };
            // Already at the anchor, so no replay is needed. Finish runs synchronously and the
            // result is OK rather than PENDING, or IO_ERROR when the session is still open.
            if (view == anchor) {
               finish.run();
               return ChronologySessionManager.get(session.tardisId()).isPresent()
                  ? ChronologyEngine.ScrubResult.IO_ERROR
                  : ChronologyEngine.ScrubResult.OK;
            } else {
               // The replay runs from the current view back to the anchor. On error only a log is
               // written, so the session stays open at its old view and a later return can retry.
               return scheduleSessionReplay(
                  server,
                  session,
                  view,
                  anchor,
                  completion -> {
                     if (completion.error() != null) {
                        TardisMod.LOGGER.error("Chronology return replay failed: {}", completion.error().getMessage(), completion.error());
                     } else {
                        finish.run();
                     }
                  }
               );
            }
         }
      } else {
         return ChronologyEngine.ScrubResult.BUSY;
      }
   }

   /**
    * Chunks loaded after a full-dimension session has moved away from its anchor are brought to
    * the view tick by replaying that one chunk. This is skipped while the session has a replay
    * pending, and when the view equals the anchor.
    */
   public static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
      MinecraftServer server = level.getServer();
      if (server != null) {
         for (ChronologySession session : ChronologySessionManager.all()) {
            // Only full-dimension sessions take part, and only for chunks in their center
            // dimension.
            if (session.fullDimension()
               && !session.replayPending()
               && session.centerDimension().equals(level.dimension())
               && session.viewTick() != session.anchorTick()) {
               catchUpChunk(server, session, level, chunk);
            }
         }
      }
   }

   /**
    * Replays one chunk between the view and the anchor. The range is always passed lower tick
    * first, with the boolean flag telling the replayer which end the view is on. For example, view
    * 1000 and anchor 3000 replays 1000 to 3000 with false. A read error is logged and the chunk is
    * left as loaded.
    */
   private static void catchUpChunk(MinecraftServer server, ChronologySession session, ServerLevel level, LevelChunk chunk) {
      long view = session.viewTick();
      long anchor = session.anchorTick();

      try {
         // The view ends up after the anchor when in-session travel moved it forward past the tick
         // the session was anchored at.
         if (view < anchor) {
            ChronologyReplayer.replayChunkRange(server, view, anchor, false, session, chunk);
         } else {
            ChronologyReplayer.replayChunkRange(server, anchor, view, true, session, chunk);
         }
      } catch (IOException e) {
         TardisMod.LOGGER.warn("Chronology chunk catch-up failed: {}", e.getMessage());
      }
   }

   /**
    * The bubble radius, capped at 64: 100 gives 64 and 32 stays 32. Checkpoints, baselines and the
    * stash all use it as the vertical capture extent.
    */
   private static int presentStashVerticalRadius() {
      return Math.min(TardisConfig.CHRONOLOGY_BUBBLE_RADIUS.get().intValue(), 64);
   }

   /**
    * Saves the present state of the doorway chunks so that returnToPresent can put them back.
    * Returns NO_EXTERIOR if the center level is not loaded, and IO_ERROR if any chunk fails to
    * write.
    */
   private static ChronologyEngine.ScrubResult stashPresentBubble(MinecraftServer server, ChronologySession session) {
      ServerLevel level = server.getLevel(session.centerDimension());
      if (level == null) {
         return ChronologyEngine.ScrubResult.NO_EXTERIOR;
      } else {
         // Any old stash is removed first, so chunks from an earlier session cannot be restored
         // along with the new ones.
         ChronologyStorage.deletePresentStash(server, session.tardisId());
         int vertical = presentStashVerticalRadius();

         try {
            for (LevelChunk chunk : ChronologyChunkScope.doorwayChunks(level, session.center(), true)) {
               CompoundTag tag = ChronologySnapshotManager.captureChunk(level, chunk, session.center(), vertical);
               ChronologyStorage.writePresentStashChunk(server, session.tardisId(), level.dimension(), chunk.getPos().x, chunk.getPos().z, tag);
            }

            return ChronologyEngine.ScrubResult.OK;
         } catch (IOException e) {
            TardisMod.LOGGER.error("Could not write chronology present stash: {}", e.getMessage(), e);
            // A partial stash is deleted on failure, so the stash folder is either complete or
            // gone.
            ChronologyStorage.deletePresentStash(server, session.tardisId());
            return ChronologyEngine.ScrubResult.IO_ERROR;
         }
      }
   }

   /**
    * Restores every stashed chunk and resends the changed ones. The stash is deleted only after
    * all chunks are restored. Read failures are rethrown unchecked, so the caller can keep the
    * session open. TardisData integrity is re-ensured whether or not the restore succeeds.
    */
   private static void restorePresentStash(MinecraftServer server, ChronologySession session) {
      ServerLevel level = server.getLevel(session.centerDimension());
      // With the level not loaded, the stash is deleted without restoring anything and no
      // exception is thrown, so the return still completes.
      if (level == null) {
         ChronologyStorage.deletePresentStash(server, session.tardisId());
      } else {
         Set<Long> dirtyChunks = new HashSet<>();

         try {
            for (Path file : ChronologyStorage.listPresentStashChunks(server, session.tardisId())) {
               CompoundTag tag = ChronologyStorage.readPresentStashChunk(file);
               // Stash files that read back as null are skipped, and the remaining chunks are
               // still restored.
               if (tag != null) {
                  ChronologySnapshotManager.restoreChunk(level, tag, session.tardisId(), dirtyChunks);
               }
            }

            // restoreChunk adds the chunks it touched to the set, and they are nudged together
            // once all files are applied.
            ChronologyReplayer.nudgeDirtyChunks(server, level.dimension(), dirtyChunks);
            // Deletion happens only after every chunk was applied; an exception above leaves the
            // stash in place for a retry.
            ChronologyStorage.deletePresentStash(server, session.tardisId());
         } catch (IOException e) {
            TardisMod.LOGGER.error("Could not restore chronology present stash: {}", e.getMessage(), e);
            // Wrapping the exception lets the return finishing step catch it as
            // UncheckedIOException and keep the session.
            throw new UncheckedIOException(e);
         } finally {
            // Runs on both success and failure, so the interior dimension and portals are
            // re-ensured after any restore attempt.
            ensureTardisIntegrity(server, session.tardisId());
         }
      }
   }

   /**
    * For saved TardisData, gets or creates its interior dimension and refreshes its portals if
    * they are linked; an unknown id does nothing.
    */
   private static void ensureTardisIntegrity(MinecraftServer server, UUID tardisId) {
      TardisSavedData saved = TardisSavedData.get(server.overworld());
      saved.get(tardisId).ifPresent(data -> {
         TardisDimensionHelper.getOrCreate(server, data);
         TardisPortalManager.refreshPortalsIfLinked(server, data);
      });
   }

   /**
    * Reflects only the last completed engage replay; it is not reset when a later engage fails.
    */
   public static int lastEngageEventCount() {
      return lastEngageEventCount;
   }

   /**
    * Engage entry point. Gates with ENGAGE and posts the Post event with the outcome's success. A
    * refused gate returns CANCELLED with zero events and no Post event.
    */
   public static ChronologyEngine.EngageOutcome engageSession(MinecraftServer server, TardisData data, long targetTick, ServerPlayer initiator) {
      if (!gateEngage(server, data, targetTick)) {
         return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.CANCELLED, 0);
      } else {
         ChronologyEngine.EngageOutcome outcome = engageSessionUngated(server, data, targetTick, initiator);
         postEngage(server, data, targetTick, isSuccess(outcome.result()));
         return outcome;
      }
   }

   /**
    * Checks, in order: config, flying or busy, exterior present, doors, future target. An existing
    * session turns the request into in-session travel, whose outcome always carries zero events.
    * Otherwise a new session starts with no artron check at this point.
    */
   private static ChronologyEngine.EngageOutcome engageSessionUngated(MinecraftServer server, TardisData data, long targetTick, ServerPlayer initiator) {
      if (!TardisConfig.CHRONOLOGY_ENABLED.get()) {
         return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.DISABLED, 0);
      } else if (data.isFlying() || ChronologyReplayScheduler.isBusy(data.id())) {
         return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.BUSY, 0);
      } else if (data.exteriorPos() != null && data.exteriorDimension() != null) {
         if (TardisApi.areAnyDoorsOpen(server, data.id())) {
            return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.DOORS_OPEN, 0);
         } else {
            ChronologyIndex index = ChronologyIndex.get(server.overworld());
            long present = index.currentTick();
            if (targetTick > present) {
               return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.FUTURE_NOT_RECORDED, 0);
            } else {
               // Only one session exists per TARDIS id; engaging again travels within it instead
               // of stacking a second.
               Optional<ChronologySession> existing = ChronologySessionManager.get(data.id());
               if (existing.isPresent()) {
                  ChronologyEngine.ScrubResult traveled = travelWithinSessionUngated(server, data, existing.get(), targetTick, initiator);
                  return new ChronologyEngine.EngageOutcome(traveled, 0);
               } else {
                  return engageSessionCore(server, data, targetTick, present, initiator);
               }
            }
         }
      } else {
         return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.NO_EXTERIOR, 0);
      }
   }

   /**
    * Creates a session anchored at the present. It registers and saves the session, flushes
    * buffered events, stashes the present doorway chunks, then schedules a replay from the present
    * to the target. On success the callback sets the view tick, draws the artron cost and notifies
    * participants.
    */
   private static ChronologyEngine.EngageOutcome engageSessionCore(MinecraftServer server, TardisData data, long targetTick, long present, ServerPlayer initiator) {
      BlockPos center = data.exteriorPos();
      ResourceKey<Level> centerDim = data.exteriorDimension();
      boolean fullDimension = TardisConfig.CHRONOLOGY_FULL_DIMENSION.get();
      ChronologySession session = new ChronologySession(data, present, center, centerDim, TardisConfig.CHRONOLOGY_BUBBLE_RADIUS.get(), fullDimension);
      // Participants are the initiator plus every online player authorized on this TARDIS who is
      // currently in its interior dimension.
      session.addParticipant(initiator.getUUID());

      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
         if (data.isAuthorized(player.getUUID()) && player.level().dimension().equals(data.interiorDimension())) {
            session.addParticipant(player.getUUID());
         }
      }

      // The session is registered and written to saved data before the stash, with both anchor and
      // view set to the present.
      ChronologySessionManager.put(session);
      data.beginChronoSession(present, present, centerDim, center, session.bubbleRadius(), session.fullDimension());
      TardisSavedData.get(server.overworld()).setDirty();
      ChronologyIndex index = ChronologyIndex.get(server.overworld());
      flushPending(server, index);
      // The stash is taken after the flush, so it and the stored events describe the same present.
      ChronologyEngine.ScrubResult stash = stashPresentBubble(server, session);
      // If the stash fails, the in-memory session is removed and the stash result is returned.
      if (stash != ChronologyEngine.ScrubResult.OK) {
         ChronologySessionManager.remove(data.id());
         return new ChronologyEngine.EngageOutcome(stash, 0);
      } else {
         // The cost is computed from the present to the target before the replay, and drawn only
         // in the success callback.
         double cost = ChronologyFlight.engageCost(present, targetTick);
         ChronologyEngine.ScrubResult scrub = scheduleSessionReplay(
            server,
            session,
            present,
            targetTick,
            completion -> {
               TardisSavedData saved = TardisSavedData.get(server.overworld());
               if (completion.error() != null) {
                  // A failed replay removes the session and deletes its stash, leaving the world
                  // as the replay left it.
                  ChronologySessionManager.remove(data.id());
                  ChronologyStorage.deletePresentStash(server, data.id());
                  TardisMod.LOGGER.error("Chrono engage replay failed for {}: {}", new Object[]{data.id(), completion.error().getMessage(), completion.error()});
               } else {
                  applyDayTimeAtTick(server, session, targetTick);
                  refreshExteriorView(server, session);
                  session.setViewTick(targetTick);
                  data.setChronoViewTick(targetTick);
                  // Stored statically so lastEngageEventCount() can report it after the callback
                  // has run.
                  lastEngageEventCount = completion.eventsApplied();
                  session.setLastEventsApplied(lastEngageEventCount);
                  // The destination tick goes back to -1 once the TARDIS has arrived.
                  data.setChronoDestinationTick(-1L);
                  // The artron draw happens only after a successful replay; a failed replay costs
                  // nothing.
                  PowerBus.draw(server, data, ArtronSubsystem.CHRONOLOGY, cost);
                  saved.setDirty();

                  for (UUID participant : session.participants()) {
                     ServerPlayer player = server.getPlayerList().getPlayer(participant);
                     if (player != null) {
                        player.displayClientMessage(
                           lastEngageEventCount > 0
                              ? Component.translatable("gallifreys_legacy.chrono.done", new Object[]{targetTick, present, lastEngageEventCount})
                              : Component.translatable("gallifreys_legacy.chrono.done_no_events", new Object[]{targetTick, present}),
                           true
                        );
                        sendSync(player, true, targetTick, present);
                     }
                  }

                  TardisMod.LOGGER.info("Chronology engage complete for {} at tick {} ({} events)", new Object[]{data.id(), targetTick, lastEngageEventCount});
               }
            }
         );
         // The usual result: the replay was queued, and the outcome carries zero events because
         // none have been applied yet.
         if (scrub == ChronologyEngine.ScrubResult.PENDING) {
            return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.PENDING, 0);
         } else if (scrub != ChronologyEngine.ScrubResult.OK) {
            ChronologySessionManager.remove(data.id());
            ChronologyStorage.deletePresentStash(server, data.id());
            return new ChronologyEngine.EngageOutcome(scrub, 0);
         } else {
            return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.OK, lastEngageEventCount);
         }
      }
   }

   /**
    * In-session travel is gated by the SCRUB policy and scrub events, not the engage ones, even
    * when called directly.
    */
   public static ChronologyEngine.ScrubResult travelWithinSession(
      MinecraftServer server, TardisData data, ChronologySession session, long targetTick, @Nullable ServerPlayer initiator
   ) {
      if (!gateScrub(server, data, targetTick)) {
         return ChronologyEngine.ScrubResult.CANCELLED;
      } else {
         ChronologyEngine.ScrubResult result = travelWithinSessionUngated(server, data, session, targetTick, initiator);
         postScrub(server, data, targetTick, isSuccess(result));
         return result;
      }
   }

   /**
    * A target equal to the current view returns OK and clears the destination tick before any busy
    * or doors check. Later checks reject busy, open doors, and a positive cost that the artron
    * energy cannot cover.
    */
   private static ChronologyEngine.ScrubResult travelWithinSessionUngated(
      MinecraftServer server, TardisData data, ChronologySession session, long targetTick, @Nullable ServerPlayer initiator
   ) {
      if (!TardisConfig.CHRONOLOGY_ENABLED.get()) {
         return ChronologyEngine.ScrubResult.DISABLED;
      } else {
         ChronologyIndex index = ChronologyIndex.get(server.overworld());
         long present = index.currentTick();
         if (targetTick > present) {
            return ChronologyEngine.ScrubResult.FUTURE_NOT_RECORDED;
         } else if (targetTick == session.viewTick()) {
            data.setChronoDestinationTick(-1L);
            return ChronologyEngine.ScrubResult.OK;
         } else if (ChronologyReplayScheduler.isBusy(session.tardisId())) {
            return ChronologyEngine.ScrubResult.BUSY;
         } else if (TardisApi.areAnyDoorsOpen(server, data.id())) {
            return ChronologyEngine.ScrubResult.DOORS_OPEN;
         } else {
            double cost = ChronologyFlight.engageCost(session.viewTick(), targetTick);
            // The 1.0E-6 tolerance absorbs rounding. For a cost of 10.0, energy 9.9999995 passes,
            // because 9.9999995 + 0.000001 is not below 10.0. A cost of zero or less is never
            // refused here.
            if (cost > 0.0 && data.artronEnergy() + 1.0E-6 < cost) {
               return ChronologyEngine.ScrubResult.INSUFFICIENT_ARTRON;
            } else {
               long view = session.viewTick();
               flushPending(server, index);
               return scheduleSessionReplay(
                  server,
                  session,
                  view,
                  targetTick,
                  completion -> {
                     TardisSavedData saved = TardisSavedData.get(server.overworld());
                     if (completion.error() != null) {
                        TardisMod.LOGGER
                           .error("Chronology in-session travel failed for {}: {}", new Object[]{data.id(), completion.error().getMessage(), completion.error()});
                     } else {
                        applyDayTimeAtTick(server, session, targetTick);
                        refreshExteriorView(server, session);
                        session.setViewTick(targetTick);
                        data.setChronoViewTick(targetTick);
                        data.setChronoDestinationTick(-1L);
                        PowerBus.draw(server, data, ArtronSubsystem.CHRONOLOGY, cost);
                        session.setLastEventsApplied(completion.eventsApplied());
                        saved.setDirty();
                        Component msg = completion.eventsApplied() > 0
                           ? Component.translatable("gallifreys_legacy.chrono.travel.done", new Object[]{targetTick, view, completion.eventsApplied()})
                           : Component.translatable("gallifreys_legacy.chrono.travel.done_no_events", new Object[]{targetTick, view});

                        for (UUID participant : session.participants()) {
                           ServerPlayer player = server.getPlayerList().getPlayer(participant);
                           if (player != null) {
                              player.displayClientMessage(msg, true);
                              sendSync(player, true, targetTick, session.anchorTick());
                           }
                        }

                        // An initiator who is not a session participant still receives the message
                        // and a sync.
                        if (initiator != null && !session.participants().contains(initiator.getUUID())) {
                           initiator.displayClientMessage(msg, true);
                           sendSync(initiator, true, targetTick, session.anchorTick());
                        }

                        TardisMod.LOGGER
                           .info("Chronology in-session travel for {}: {} -> {} ({} events)", new Object[]{data.id(), view, targetTick, completion.eventsApplied()});
                     }
                  }
               );
            }
         }
      }
   }

   /**
    * Same gating as engageSession with the ENGAGE action; it differs in the ungated path below.
    */
   public static ChronologyEngine.EngageOutcome jumpToTick(MinecraftServer server, TardisData data, long targetTick, ServerPlayer initiator) {
      if (!gateEngage(server, data, targetTick)) {
         return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.CANCELLED, 0);
      } else {
         ChronologyEngine.EngageOutcome outcome = jumpToTickUngated(server, data, targetTick, initiator);
         postEngage(server, data, targetTick, isSuccess(outcome.result()));
         return outcome;
      }
   }

   /**
    * Runs the same checks as engageSessionUngated. In addition, before starting a new session it
    * refuses with INSUFFICIENT_ARTRON when the cost from the present to the target exceeds the
    * energy, allowing the same 1.0E-6 tolerance.
    */
   private static ChronologyEngine.EngageOutcome jumpToTickUngated(MinecraftServer server, TardisData data, long targetTick, ServerPlayer initiator) {
      if (!TardisConfig.CHRONOLOGY_ENABLED.get()) {
         return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.DISABLED, 0);
      } else if (data.isFlying() || ChronologyReplayScheduler.isBusy(data.id())) {
         return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.BUSY, 0);
      } else if (data.exteriorPos() != null && data.exteriorDimension() != null) {
         if (TardisApi.areAnyDoorsOpen(server, data.id())) {
            return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.DOORS_OPEN, 0);
         } else {
            ChronologyIndex index = ChronologyIndex.get(server.overworld());
            long present = index.currentTick();
            if (targetTick > present) {
               return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.FUTURE_NOT_RECORDED, 0);
            } else {
               Optional<ChronologySession> existing = ChronologySessionManager.get(data.id());
               if (existing.isPresent()) {
                  ChronologySession session = existing.get();
                  ChronologyEngine.ScrubResult traveled = travelWithinSessionUngated(server, data, session, targetTick, initiator);
                  return new ChronologyEngine.EngageOutcome(traveled, 0);
               } else {
                  // The cost is measured from the present, because a new session starts its replay
                  // there.
                  double cost = ChronologyFlight.engageCost(present, targetTick);
                  if (cost > 0.0 && data.artronEnergy() + 1.0E-6 < cost) {
                     return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.INSUFFICIENT_ARTRON, 0);
                  }

                  return engageSessionCore(server, data, targetTick, present, initiator);
               }
            }
         }
      } else {
         return new ChronologyEngine.EngageOutcome(ChronologyEngine.ScrubResult.NO_EXTERIOR, 0);
      }
   }

   /**
    * Sends each online participant the session's current view and anchor ticks with active = true;
    * offline participants are skipped.
    */
   private static void syncSessionParticipants(MinecraftServer server, ChronologySession session) {
      for (UUID participant : session.participants()) {
         ServerPlayer player = server.getPlayerList().getPlayer(participant);
         if (player != null) {
            sendSync(player, true, session.viewTick(), session.anchorTick());
         }
      }
   }

   /**
    * Sends one sync payload to the given player.
    */
   public static void sendSync(ServerPlayer player, boolean active, long viewTick, long anchorTick) {
      PacketDistributor.sendToPlayer(player, new ChronologySyncPayload(active, viewTick, anchorTick));
   }

   /**
    * Returns the buffered events whose tick lies in the range, both ends included, as a list
    * copied under the lock so later recording does not change it.
    */
   public static List<ChronologyEvent> pendingEventsBetween(long fromTick, long toTick) {
      synchronized (PENDING) {
         return PENDING.stream().filter(e -> e.tick() >= fromTick && e.tick() <= toTick).toList();
      }
   }

   /**
    * Resets in-memory state only. Buffered events are discarded without being written, sessions
    * and scheduled replays are cleared, and any partial checkpoint is dropped without being
    * registered.
    */
   public static void clearRuntime() {
      synchronized (PENDING) {
         PENDING.clear();
      }

      ChronologySessionManager.clear();
      ChronologyReplayScheduler.clear();
      flushCounter = 0;
      SPREAD_CHECKPOINT = null;
   }

   /**
    * Flushes before clearing so buffered events reach storage. If the flush fails, the batch goes
    * back into PENDING, and clearRuntime then discards it.
    */
   public static void onServerStopping(MinecraftServer server) {
      ChronologyIndex index = ChronologyIndex.get(server.overworld());
      // Must come before clearRuntime, which empties PENDING.
      flushPending(server, index);
      clearRuntime();
   }

   /**
    * A checkpoint being written in batches. It holds the tick it was started at, the fixed list of
    * shots, and a cursor to the next unwritten shot.
    */
   private static final class SpreadCheckpoint {
      final long tick;
      final List<ChronologyEngine.ChunkShot> shots;
      /**
       * Index of the next shot to write; done() is true once it reaches the list size.
       */
      int cursor;

      SpreadCheckpoint(long tick, List<ChronologyEngine.ChunkShot> shots) {
         this.tick = tick;
         this.shots = shots;
      }

      boolean done() {
         return this.cursor >= this.shots.size();
      }

      /**
       * Writes up to batch shots from the cursor on. With 10 shots, cursor 8 and batch 4, the end
       * is min(10, 12) = 10, so two shots are written and the checkpoint is done.
       */
      void drain(MinecraftServer server, int batch) {
         int end = Math.min(this.shots.size(), this.cursor + batch);

         for (int i = this.cursor; i < end; i++) {
            this.shots.get(i).write(server, this.tick);
         }

         this.cursor = end;
      }
   }

   /**
    * Outcome of every chronology request. OK means done with nothing pending, PENDING means a
    * replay was scheduled, and CANCELLED means a policy or Pre event refused. The rest name the
    * check that refused or the error that occurred.
    */
   public static enum ScrubResult {
      OK,
      PENDING,
      FUTURE_NOT_RECORDED,
      BUSY,
      DISABLED,
      IO_ERROR,
      NO_EXTERIOR,
      DOORS_OPEN,
      INSUFFICIENT_ARTRON,
      CANCELLED;
   }

   /**
    * Engage result plus the number of events applied. The count is non-zero only when
    * engageSessionCore returns OK, and every other path uses zero.
    */
   public static final class EngageOutcome {
      private final ChronologyEngine.ScrubResult result;
      private final int eventsApplied;

      public EngageOutcome(ChronologyEngine.ScrubResult result, int eventsApplied) {
         this.result = result;
         this.eventsApplied = eventsApplied;
      }

      public ChronologyEngine.ScrubResult result() {
         return this.result;
      }

      public int eventsApplied() {
         return this.eventsApplied;
      }
   }

   /**
    * Identifies a chunk to snapshot and its capture center, taken when the shot list is built. The
    * chunk is read only when the shot is written, which may be several ticks later.
    */
   private record ChunkShot(ResourceKey<Level> dimension, int x, int z, BlockPos center) {
      void write(MinecraftServer server, long tick) {
         ServerLevel level = server.getLevel(this.dimension);
         // Rechecked at write time because the level may have unloaded, or the chunk may no longer
         // be loaded, since the shot was listed. A shot failing these checks is skipped without a
         // log.
         if (level != null && !ChronologyGuard.isProtectedDimension(this.dimension) && level.hasChunk(this.x, this.z)) {
            try {
               LevelChunk chunk = level.getChunk(this.x, this.z);
               int vertical = ChronologyEngine.presentStashVerticalRadius();
               CompoundTag tag = ChronologySnapshotManager.captureChunk(level, chunk, this.center, vertical);
               ChronologyStorage.writeChunkSnapshot(server, tick, this.dimension, this.x, this.z, tag);
            } catch (IOException e) {
               TardisMod.LOGGER.warn("Chunk snapshot failed {} {} {}: {}", new Object[]{this.dimension.location(), this.x, this.z, e.getMessage()});
            }
         }
      }
   }
}
