// Stand-in for Minecraft's BaseFireBlock: fire that burns what stands in it.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties, float fireDamage) { super(properties); }
    @Override protected abstract MapCodec<? extends BaseFireBlock> codec();
    protected abstract boolean canBurn(BlockState state);
}
