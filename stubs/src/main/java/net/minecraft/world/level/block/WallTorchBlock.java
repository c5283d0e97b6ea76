// Stand-in for Minecraft's WallTorchBlock: only the type this mod tests against.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WallTorchBlock extends Block {
    public WallTorchBlock(BlockBehaviour.Properties properties) { super(properties); }
}
