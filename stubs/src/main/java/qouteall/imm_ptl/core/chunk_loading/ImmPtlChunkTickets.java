// Stand-in for Immersive Portals' ImmPtlChunkTickets: per-level portal chunk tickets, one for each chunk an added chunk loader covers.
package qouteall.imm_ptl.core.chunk_loading;

import java.util.Map;
import java.util.WeakHashMap;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPredicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ImmPtlChunkTickets {
    private static final Map<ServerLevel, ImmPtlChunkTickets> BY_LEVEL = new WeakHashMap<>();

    private boolean isValid = true;
    private final LongOpenHashSet waitingForLoading = new LongOpenHashSet();
    private final Long2ObjectOpenHashMap<Object> chunkPosToTicketInfo = new Long2ObjectOpenHashMap<>();

    public static synchronized ImmPtlChunkTickets get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new ImmPtlChunkTickets());
    }

    /** Places a ticket on every chunk of the loader's square (called by the tracking stand-in). */
    void addTickets(ChunkLoader loader) {
        for (int x = loader.x() - loader.radius(); x <= loader.x() + loader.radius(); x++) {
            for (int z = loader.z() - loader.radius(); z <= loader.z() + loader.radius(); z++) {
                chunkPosToTicketInfo.put(ChunkPos.asLong(x, z), loader);
            }
        }
    }

    /** Strips the tickets of every chunk the predicate does not call relevant. */
    public void purge(ServerLevel level, LongPredicate isRelevant) {
        chunkPosToTicketInfo.keySet().removeIf(pos -> !isRelevant.test(pos));
    }

    private static void removeAllTicketsInWorld(ServerLevel level, ImmPtlChunkTickets tickets) {
        tickets.chunkPosToTicketInfo.clear();
    }

    public static synchronized void onDimensionRemove(ServerLevel level) {
        BY_LEVEL.remove(level);
    }
}
