// Stand-in for Sodium's VertexBufferWriter: named as a mixin return type by this mod only.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

public interface VertexBufferWriter {
}
