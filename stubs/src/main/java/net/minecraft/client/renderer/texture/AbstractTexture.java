// Stand-in for Minecraft's AbstractTexture: only the members this mod calls. No GL here: the id stays 0 (none).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id;

    public int getId() { return id; }
    public void setFilter(boolean blur, boolean mipmap) {}

    @Override public void close() {}
}
