// Stand-in for Minecraft's ChunkMap: the server's chunk holder map (no chunk loading here).
package net.minecraft.server.level;

public class ChunkMap {
    /** The players tracking a chunk (none here). */
    public java.util.List<ServerPlayer> getPlayers(net.minecraft.world.level.ChunkPos pos, boolean boundaryOnly) { return java.util.List.of(); }
}
