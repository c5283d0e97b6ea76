// Stand-in for Minecraft's WorldData: the world's settings and overworld data.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    ServerLevelData overworldData();
    WorldOptions worldGenOptions();
    net.minecraft.world.level.WorldDataConfiguration getDataConfiguration();
}
