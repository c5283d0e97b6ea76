// Stand-in for Sodium's ChunkVertexType: named as a held value type by this mod only.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

public interface ChunkVertexType {
}
