// Stand-in for Immersive Portals' ImmPtlChunkTracking: the additional chunk loaders per player and global (bookkeeping only).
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
    }

    public static void removePerPlayerAdditionalChunkLoader(ServerPlayer player, ChunkLoader loader) {
        getPlayerInfo(player).additionalChunkLoaders.remove(loader);
    }

    public static void addGlobalAdditionalChunkLoader(MinecraftServer server, ChunkLoader loader) {
        additionalChunkLoaders.add(loader);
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

    public static void removePlayerFromChunkTrackersAndEntityTrackers(ServerPlayer player) {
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
