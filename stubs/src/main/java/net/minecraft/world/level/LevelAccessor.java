// Stand-in for Minecraft's LevelAccessor: read and write access to a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean removeBlock(BlockPos pos, boolean isMoving);
    MinecraftServer getServer();
    RandomSource getRandom();
    /**
     * Does nothing in this stub; Minecraft queues a fluid tick.
     */
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}
}
