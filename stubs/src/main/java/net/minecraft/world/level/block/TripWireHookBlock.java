// Stand-in for Minecraft's TripWireHookBlock: only the type this mod tests against.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TripWireHookBlock extends Block {
    public TripWireHookBlock(BlockBehaviour.Properties properties) { super(properties); }
}
