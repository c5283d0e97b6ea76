// Stand-in for Minecraft's WeightedPressurePlateBlock: only the type this mod tests against.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WeightedPressurePlateBlock extends Block {
    public WeightedPressurePlateBlock(BlockBehaviour.Properties properties) { super(properties); }
}
