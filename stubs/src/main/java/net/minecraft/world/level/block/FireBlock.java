// Stand-in for Minecraft's FireBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends BaseFireBlock {
    public FireBlock(BlockBehaviour.Properties properties) { super(properties, 1.0F); }
    @Override protected MapCodec<? extends BaseFireBlock> codec() { return null; }
    /**
     * True for all states; Minecraft checks ignite odds.
     */
    @Override protected boolean canBurn(BlockState state) { return true; }
}
