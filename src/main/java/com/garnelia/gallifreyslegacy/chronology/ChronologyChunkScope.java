/*
 * Builds the list of LevelChunks a chronology pass works on: either every loaded chunk near
 * players, or a bubble of chunks around a block position. fullDimension picks the mode, and chunks
 * dispatches to loadedChunks or bubbleChunks. Whether a chunk is inside the bubble is decided by
 * ChronologySnapshotManager.chunkInBubble; this class only builds the square of candidate chunks.
 */
package com.garnelia.gallifreyslegacy.chronology;

import com.garnelia.gallifreyslegacy.config.TardisConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves which chunks a {@link ChronologySession} (or doorway consume) may touch.
 */
public final class ChronologyChunkScope {
    private ChronologyChunkScope() {}

    /**
     * A non-null session's own setting wins, and the global config is read only when there is no
     * session.
     */
    public static boolean fullDimension(@Nullable ChronologySession session) {
        if (session != null) return session.fullDimension();
        return TardisConfig.CHRONOLOGY_FULL_DIMENSION.get();
    }

    public static List<LevelChunk> chunks(ServerLevel level, BlockPos center, int bubbleRadius, boolean fullDimension) {
        if (fullDimension) return loadedChunks(level);
        return bubbleChunks(level, center, bubbleRadius);
    }

    public static List<LevelChunk> doorwayChunks(ServerLevel level, BlockPos center) {
        return doorwayChunks(level, center, false);
    }

    /**
     * The radius is the smaller of the bubble radius and the portal chunk radius in blocks plus
     * 32; a portal radius of 2 gives 2*16+32 = 64, so a bubble radius of 128 is cut to 64.
     */
    public static List<LevelChunk> doorwayChunks(ServerLevel level, BlockPos center, boolean forceLoad) {
        int portalChunks = TardisConfig.PORTAL_CHUNK_LOAD_RADIUS.get();
        int blockRadius = Math.min(
                TardisConfig.CHRONOLOGY_BUBBLE_RADIUS.get(),
                portalChunks * 16 + 32
        );
        // Without forceLoad, the same radius goes through bubbleChunks, which keeps only chunks
        // that are already loaded.
        if (!forceLoad) return bubbleChunks(level, center, blockRadius);

        List<LevelChunk> chunks = new ArrayList<>();
        int cx = center.getX() >> 4;
        int cz = center.getZ() >> 4;
        int chunkRadius = (blockRadius >> 4) + 1;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                int chunkX = cx + dx;
                int chunkZ = cz + dz;
                if (!ChronologySnapshotManager.chunkInBubble(level, chunkX, chunkZ, level.dimension(), center, blockRadius))
                    continue;
                // There is no hasChunk check here, unlike in bubbleChunks, so getChunk is also
                // called for chunks that are not loaded yet.
                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                if (!chunks.contains(chunk)) chunks.add(chunk);
            }
        }
        return chunks;
    }

    public static List<LevelChunk> loadedChunks(ServerLevel level) {
        Set<Long> seen = new HashSet<>();
        List<LevelChunk> chunks = new ArrayList<>();

        // With a view distance of 10 this is 12, a 25 by 25 square per player.
        int viewDist = level.getServer().getPlayerList().getViewDistance() + 2;
        for (ServerPlayer player : level.players()) {
            collectViewChunks(level, player.chunkPosition(), viewDist, seen, chunks);
        }

        // With no players, or no loaded chunk near them, the spawn area is scanned instead, with a
        // radius of at least 8.
        if (chunks.isEmpty()) {
            BlockPos spawn = level.getSharedSpawnPos();
            collectViewChunks(level, new ChunkPos(spawn), Math.max(viewDist, 8), seen, chunks);
        }

        return chunks;
    }

    private static void collectViewChunks(ServerLevel level, ChunkPos center, int chunkRadius, Set<Long> seen,
            List<LevelChunk> chunks) {
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                int chunkX = center.x + dx;
                int chunkZ = center.z + dz;
                long key = ChunkPos.asLong(chunkX, chunkZ);
                // The seen set spans all players, so overlapping squares add a chunk once;
                // unloaded keys are marked too and not tested again.
                if (!seen.add(key)) continue;
                if (!level.hasChunk(chunkX, chunkZ)) continue;
                chunks.add(level.getChunk(chunkX, chunkZ));
            }
        }
    }

    private static List<LevelChunk> bubbleChunks(ServerLevel level, BlockPos center, int radius) {
        List<LevelChunk> chunks = new ArrayList<>();
        int cx = center.getX() >> 4;
        int cz = center.getZ() >> 4;
        // The shift floors, so x = -1 falls in chunk -1; radius 48 gives a chunkRadius of 4, which
        // is a 9 by 9 square of candidates.
        int chunkRadius = (radius >> 4) + 1;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                int chunkX = cx + dx;
                int chunkZ = cz + dz;
                if (!ChronologySnapshotManager.chunkInBubble(level, chunkX, chunkZ, level.dimension(), center, radius))
                    continue;
                if (!level.hasChunk(chunkX, chunkZ)) continue;
                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                if (!chunks.contains(chunk)) chunks.add(chunk);
            }
        }
        return chunks;
    }
}
