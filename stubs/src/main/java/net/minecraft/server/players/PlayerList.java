// Stand-in for Minecraft's PlayerList: the players on the server, by join order, UUID and name; op levels.
package net.minecraft.server.players;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** Adds a joined player to the list and to its level (what the login does in the game). */
    public void placeNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        player.serverLevel().addFreshEntity(player);
        server.getProfileCache().add(player.getGameProfile());
    }
    public void remove(ServerPlayer player) { players.remove(player); player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER); }

    public List<ServerPlayer> getPlayers() { return players; }
    public int getViewDistance() { return 10; }
    public int getPlayerCount() { return players.size(); }
    public ServerPlayer getPlayer(UUID id) { for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p; return null; }
    public ServerPlayer getPlayerByName(String name) { for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p; return null; }

    public void op(com.mojang.authlib.GameProfile profile, int level) { ops.put(profile.getId(), level); }
    public int getOpLevel(com.mojang.authlib.GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }
}
