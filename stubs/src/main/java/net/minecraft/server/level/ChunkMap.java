// Stand-in for Minecraft's ChunkMap: the server's chunk holder map (no chunk loading here).
package net.minecraft.server.level;

public class ChunkMap {
}
