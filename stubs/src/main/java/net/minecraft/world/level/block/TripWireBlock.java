// Stand-in for Minecraft's TripWireBlock: only the type this mod tests against.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TripWireBlock extends Block {
    public TripWireBlock(BlockBehaviour.Properties properties) { super(properties); }
}
