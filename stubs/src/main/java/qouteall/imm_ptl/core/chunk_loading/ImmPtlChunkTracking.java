// Stand-in for Immersive Portals' ImmPtlChunkTracking: the additional chunk loaders per player and global; an added loader tickets its chunks.
package qouteall.imm_ptl.core.chunk_loading;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class ImmPtlChunkTracking {
    private static final Map<ServerPlayer, PlayerInfo> PLAYER_INFO = new WeakHashMap<>();
    private static final ArrayList<ChunkLoader> additionalChunkLoaders = new ArrayList<>();

    public static class PlayerInfo {
        public final ArrayList<ChunkLoader> additionalChunkLoaders = new ArrayList<>();
        public boolean shouldUpdateImmediately;
    }

    public static synchronized PlayerInfo getPlayerInfo(ServerPlayer player) {
        return PLAYER_INFO.computeIfAbsent(player, p -> new PlayerInfo());
    }

    public static void addPerPlayerAdditionalChunkLoader(ServerPlayer player, ChunkLoader loader) {
        getPlayerInfo(player).additionalChunkLoaders.add(loader);
        addTickets(player.server, loader);
    }

    /**
     * Removing a loader only drops it from its list, and the tickets placed when it was added
     * stay, whereas Immersive Portals lets those chunks unload once no loader covers them.
     */
    public static void removePerPlayerAdditionalChunkLoader(ServerPlayer player, ChunkLoader loader) {
        getPlayerInfo(player).additionalChunkLoaders.remove(loader);
    }

    public static void addGlobalAdditionalChunkLoader(MinecraftServer server, ChunkLoader loader) {
        additionalChunkLoaders.add(loader);
        addTickets(server, loader);
    }

    private static void addTickets(MinecraftServer server, ChunkLoader loader) {
        ServerLevel level = server == null ? null : server.getLevel(loader.dimension());
        if (level != null) ImmPtlChunkTickets.get(level).addTickets(loader);
    }

    public static void removeGlobalAdditionalChunkLoader(MinecraftServer server, ChunkLoader loader) {
        additionalChunkLoaders.remove(loader);
    }

    public static void immediatelyUpdateForPlayer(ServerPlayer player) {
        getPlayerInfo(player).shouldUpdateImmediately = true;
    }

    public static synchronized void forceRemovePlayer(ServerPlayer player) {
        PLAYER_INFO.remove(player);
    }

    /** The player stops watching the chunks its loaders covered. */
    public static synchronized void removePlayerFromChunkTrackersAndEntityTrackers(ServerPlayer player) {
        PlayerInfo info = PLAYER_INFO.get(player);
        if (info != null) info.additionalChunkLoaders.clear();
    }

    public static void onDimensionRemove(ServerLevel level) {
    }

    public static void forceRemoveDimension(ServerLevel level) {
    }

    private static synchronized void cleanup(MinecraftServer server) {
        PLAYER_INFO.clear();
        additionalChunkLoaders.clear();
    }
}
