package com.garnelia.gallifreyslegacy.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fire burning in a dead TARDIS cabin (placed by TardisHull and the flight dance consequences).
 * It never spreads or burns out on its own: a hull repair puts it out. It goes out when the floor
 * under it is removed.
 */
public class CabinFireBlock extends BaseFireBlock {

    public static final MapCodec<CabinFireBlock> CODEC = simpleCodec(CabinFireBlock::new);

    /** Damage dealt to entities standing in it, as ordinary fire deals. */
    private static final float FIRE_DAMAGE = 1.0F;

    public CabinFireBlock(BlockBehaviour.Properties properties) {
        super(properties, FIRE_DAMAGE);
    }

    @Override
    protected MapCodec<? extends BaseFireBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean canBurn(BlockState state) {
        return true;
    }

    /** Needs a full top face below, the same floor the hull places it on. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }
}
