// Stand-in for Immersive Portals' ImmPtlChunkTickets: per-level portal chunk tickets (none are placed here).
package qouteall.imm_ptl.core.chunk_loading;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongPredicate;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.server.level.ServerLevel;

public class ImmPtlChunkTickets {
    private static final Map<ServerLevel, ImmPtlChunkTickets> BY_LEVEL = new WeakHashMap<>();

    private boolean isValid = true;
    private final LongOpenHashSet waitingForLoading = new LongOpenHashSet();
    private final Long2ObjectOpenHashMap<Object> chunkPosToTicketInfo = new Long2ObjectOpenHashMap<>();

    public static synchronized ImmPtlChunkTickets get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new ImmPtlChunkTickets());
    }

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
