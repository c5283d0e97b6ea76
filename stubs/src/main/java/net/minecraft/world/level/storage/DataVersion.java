// Stand-in for Minecraft's DataVersion: the numeric data version of saved data.
package net.minecraft.world.level.storage;

public class DataVersion {
    private final int version;
    public DataVersion(int version) { this.version = version; }
    public int getVersion() { return version; }
}
