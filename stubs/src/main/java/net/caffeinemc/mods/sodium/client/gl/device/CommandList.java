// Stand-in for Sodium's CommandList: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.gl.device;

public interface CommandList extends AutoCloseable {
    @Override
    void close();
}
