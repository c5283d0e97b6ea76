// Stand-in for Minecraft's SimpleWaterloggedBlock: marker for blocks that hold water.
package net.minecraft.world.level.block;

public interface SimpleWaterloggedBlock {
}
