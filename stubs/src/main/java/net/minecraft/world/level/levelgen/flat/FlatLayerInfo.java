// Stand-in for Minecraft's FlatLayerInfo: a layer of one block, so many high.
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;

public class FlatLayerInfo {
    private final int height;
    private final Block block;
    public FlatLayerInfo(int height, Block block) { this.height = height; this.block = block; }
}
