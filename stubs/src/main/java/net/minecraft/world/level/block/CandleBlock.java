// Stand-in for Minecraft's CandleBlock: only the type this mod tests against.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CandleBlock extends Block {
    public CandleBlock(BlockBehaviour.Properties properties) { super(properties); }
}
