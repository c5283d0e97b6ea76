// Stand-in for Minecraft's ServerLevelData: a world's saved level data.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
}
