// Stand-in for Minecraft's ServerPlayerGameMode: the player's game mode handling (block breaking is not simulated).
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
}
