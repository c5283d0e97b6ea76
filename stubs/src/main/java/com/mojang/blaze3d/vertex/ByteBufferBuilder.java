// Stand-in for Minecraft's ByteBufferBuilder: only the members this mod calls. Holds no memory here.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {}

    public void discard() {}

    @Override public void close() {}
}
