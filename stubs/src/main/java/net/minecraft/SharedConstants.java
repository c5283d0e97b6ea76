// Stand-in for Minecraft's SharedConstants: the game version (1.21.1, data version 3955).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    private SharedConstants() {}
    public static final int WORLD_VERSION = 3955;
    public static WorldVersion getCurrentVersion() { return CURRENT; }
    /**
     * Gives only the data version, unlike the game's full version info.
     */
    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override public DataVersion getDataVersion() { return new DataVersion(WORLD_VERSION); }
    };
}
