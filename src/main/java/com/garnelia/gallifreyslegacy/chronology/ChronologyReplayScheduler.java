/*
 * Runs at most one chronology replay per TARDIS id, tracked in a concurrent map of jobs. schedule
 * registers a job and hands the event lookup to a single loader thread. The loaded list comes back
 * through server.execute. tick then applies it in budget-sized batches, advancing a cursor and
 * nudging the chunks the batches mark dirty. When the cursor passes the last event, or loading
 * fails, the job is removed, the session's pending flag is cleared and the optional callback
 * receives a Completion.
 */
package com.garnelia.gallifreyslegacy.chronology;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.config.TardisConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Chronology replay: events are loaded on a background thread and applied on the server thread in batches.
 */
public final class ChronologyReplayScheduler {
    private static final Map<UUID, Job> JOBS = new ConcurrentHashMap<>();
    private static final int MAX_CHUNK_NUDGES_PER_TICK = 8;

    /**
     * A single daemon thread runs loads one at a time in submission order and does not keep the
     * JVM alive on shutdown.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gallifreys-legacy-chrono-load");
        t.setDaemon(true);
        return t;
    });

    private ChronologyReplayScheduler() {}

    public static boolean isBusy(UUID tardisId) {
        return JOBS.containsKey(tardisId);
    }

    public static boolean anyBusy() {
        return !JOBS.isEmpty();
    }

    /**
     * Dropping jobs here makes pending load results find no job and be discarded; their callbacks
     * never run.
     */
    public static void clear() {
        JOBS.clear();
    }

    public static boolean schedule(
            MinecraftServer server,
            ChronologySession session,
            long viewTick,
            long targetTick,
            @Nullable Consumer<Completion> onComplete) {
        UUID id = session.tardisId();
        // putIfAbsent makes registration atomic, so a second request for a busy TARDIS returns
        // false and leaves the running job untouched.
        if (JOBS.putIfAbsent(id, new Job(session, viewTick, targetTick, onComplete)) != null) {
            return false;
        }
        session.setReplayPending(true);

        Job job = JOBS.get(id);
        // The range is always ordered low to high, with direction kept separately: view 100 and
        // target 40 give from 40, to 100, forward false. Equal ticks give an empty range and
        // forward false.
        long from = Math.min(viewTick, targetTick);
        long to = Math.max(viewTick, targetTick);
        boolean forward = targetTick > viewTick;
        job.fromExclusive = from;
        job.toInclusive = to;
        job.forward = forward;

        LOADER.execute(() -> {
            List<ChronologyEvent> events;
            try {
                events = ChronologyReplayer.collectReplayEvents(server, from, to, forward, session);
            } catch (IOException | RuntimeException e) {
                TardisMod.LOGGER.error("Chronology replay load failed for {}: {}", id, e.getMessage(), e);
                // Failure is reported on the server thread so the job removal and callback happen
                // there, like normal completion.
                server.execute(() -> failJob(id, e));
                return;
            }
            List<ChronologyEvent> loaded = events;
            server.execute(() -> {
                Job active = JOBS.get(id);
                // The job may have been cleared while loading ran, in which case the results are
                // dropped.
                if (active == null) {
                    return;
                }
                active.events = loaded;
                active.loading = false;
                // An empty result finishes at once with 0 applied instead of waiting for a tick.
                if (loaded.isEmpty()) {
                    finishJob(server, id, 0);
                }
            });
        });
        return true;
    }

    public static void tick(MinecraftServer server) {
        if (JOBS.isEmpty()) {
            return;
        }
        int budget = TardisConfig.CHRONOLOGY_REPLAY_BUDGET.get();
        // Iterates a copy of the keys because finishJob removes entries during the loop.
        for (UUID id : new ArrayList<>(JOBS.keySet())) {
            Job job = JOBS.get(id);
            // Jobs still loading are skipped; each remaining job gets the full budget every tick.
            if (job == null || job.loading || job.events == null) {
                continue;
            }
            ChronologyReplayer.BatchResult batch = ChronologyReplayer.applyReplayBatch(
                    server,
                    job.events,
                    job.cursor,
                    budget,
                    job.fromExclusive,
                    job.toInclusive,
                    job.forward,
                    job.session,
                    job.dirtyChunks);
            job.cursor = batch.nextIndex();
            job.applied += batch.eventsApplied();
            if (!job.dirtyChunks.isEmpty()) {
                // At most 8 dirty chunks are nudged per tick while events remain.
                ChronologyReplayer.nudgeDirtyChunks(
                        server, job.session.centerDimension(), job.dirtyChunks, MAX_CHUNK_NUDGES_PER_TICK);
            }
            if (job.cursor >= job.events.size()) {
                // On the last batch, all remaining dirty chunks are nudged before the job
                // completes.
                ChronologyReplayer.nudgeDirtyChunks(server, job.session.centerDimension(), job.dirtyChunks);
                finishJob(server, id, job.applied);
            }
        }
    }

    private static void finishJob(MinecraftServer server, UUID tardisId, int applied) {
        // remove returns null if the job is already gone, so a job completes or fails only once.
        Job job = JOBS.remove(tardisId);
        if (job == null) {
            return;
        }
        job.session.setReplayPending(false);
        job.session.setLastEventsApplied(applied);
        if (job.onComplete != null) {
            job.onComplete.accept(new Completion(applied, null));
        }
    }

    private static void failJob(UUID tardisId, Exception error) {
        Job job = JOBS.remove(tardisId);
        if (job == null) {
            return;
        }
        // A failed job reports 0 applied and leaves the session's last-applied count unchanged.
        job.session.setReplayPending(false);
        if (job.onComplete != null) {
            job.onComplete.accept(new Completion(0, error));
        }
    }

    public record Completion(int eventsApplied, @Nullable Exception error) {}

    private static final class Job {
        private final ChronologySession session;
        @SuppressWarnings("unused")
        private final long viewTick;
        @SuppressWarnings("unused")
        private final long targetTick;

        @Nullable
        private final Consumer<Completion> onComplete;

        /**
         * loading and events are volatile because the loaded list is handed over through a task
         * queued on the server, separate from the thread that ran schedule.
         */
        private volatile boolean loading = true;
        private volatile List<ChronologyEvent> events;
        private long fromExclusive;
        private long toInclusive;
        private boolean forward;
        /**
         * Index of the next event to apply; tick treats cursor >= events.size() as done.
         */
        private int cursor;
        private int applied;
        private final Set<Long> dirtyChunks = new HashSet<>();

        private Job(
                ChronologySession session,
                long viewTick,
                long targetTick,
                @Nullable Consumer<Completion> onComplete) {
            this.session = session;
            this.viewTick = viewTick;
            this.targetTick = targetTick;
            this.onComplete = onComplete;
        }
    }
}
