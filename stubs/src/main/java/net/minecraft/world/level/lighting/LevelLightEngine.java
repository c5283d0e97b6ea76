// Stand-in for Minecraft's LevelLightEngine: light updates (do nothing here).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {}
}
