// Stand-in for Minecraft's ServerLevelAccessor: a level accessor that knows its server level.
package net.minecraft.world.level;


public interface ServerLevelAccessor extends LevelAccessor {
}
