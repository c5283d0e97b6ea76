package com.garnelia.gallifreyslegacy.block;

import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

/**
 * A scanner display screen for the interior. Placed inside a TARDIS it joins that TARDIS's screen
 * list, and the scanner shows its picture in front of the {@link #FACING} side (see ScannerViews).
 * A broken screen is dropped from the list by the scanner itself.
 */
public class TardisDisplayScreenBlock extends Block {

    public static final MapCodec<TardisDisplayScreenBlock> CODEC = simpleCodec(TardisDisplayScreenBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public TardisDisplayScreenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The screen faces the placing player.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a screen inside a TARDIS interior joins a screen list.
        if (!(level instanceof ServerLevel server)) return;
        TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
        saved.byInteriorDimension(level.dimension()).ifPresent(data -> {
            data.addDisplayScreen(pos);
            saved.setDirty();
        });
    }
}
