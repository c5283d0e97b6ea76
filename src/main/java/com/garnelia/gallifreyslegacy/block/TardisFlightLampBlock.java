package com.garnelia.gallifreyslegacy.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible light source that follows a TARDIS in flight. Its light level is {@link #LEVEL}
 * (ModBlocks reads it); placement and cleanup are done by {@link TardisFlightLamp}.
 */
public class TardisFlightLampBlock extends Block {

    public static final MapCodec<TardisFlightLampBlock> CODEC = simpleCodec(TardisFlightLampBlock::new);

    /** Emitted light, within Minecraft's 0 to 15 light range. */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

    public TardisFlightLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 15));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Only the light is seen.
        return RenderShape.INVISIBLE;
    }

    /** No outline, so the lamp can never be targeted. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }
}
