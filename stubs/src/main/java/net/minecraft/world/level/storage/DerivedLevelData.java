// Stand-in for Minecraft's DerivedLevelData: the level data of a level other than the overworld (keeps nothing).
package net.minecraft.world.level.storage;

public class DerivedLevelData implements ServerLevelData {
    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {}
}
