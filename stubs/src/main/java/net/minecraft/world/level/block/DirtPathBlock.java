// Stand-in for Minecraft's DirtPathBlock: only the type this mod tests against.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DirtPathBlock extends Block {
    public DirtPathBlock(BlockBehaviour.Properties properties) { super(properties); }
}
