package com.garnelia.gallifreyslegacy.block;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.TardisStartupPhase;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorPortalFrameBlockEntity;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The portal frame trim standing around an interior doorway. Drawn by its block entity from the
 * frame variant of the TARDIS's exterior; shaped from that variant's geo and resting at the same
 * lift as an interior door. Like the door it cannot be mined or replaced.
 */
public class TardisInteriorPortalFrameBlock extends BaseEntityBlock {

    public static final MapCodec<TardisInteriorPortalFrameBlock> CODEC = simpleCodec(TardisInteriorPortalFrameBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The frame has no leaves, so every shape is taken with no panels present. */
    private static final TardisExteriorShapes.PanelStates NO_PANELS =
            new TardisExteriorShapes.PanelStates(false, false, false, false);

    public TardisInteriorPortalFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Faces south by default, like the interior door.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by the block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Base frame geo; the block entity turns it into the variant for its exterior and alignment. */
    public static ResourceLocation geoType() {
        return TardisMod.id("interiors/portal_frame");
    }

    private static ResourceLocation geoFor(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof TardisInteriorPortalFrameBlockEntity be
                ? be.geoVariant() : geoType();
    }

    /** Lift shared with the interior door, so the frame sits where a door would. */
    private static double liftAt(BlockGetter level, BlockPos pos, Direction facing) {
        return TardisExteriorShapes.interiorDoorRestLift(level, pos, facing, TardisInteriorDoorBlock.geoType());
    }

    /** Outline: the frame geo's outline, shifted down by the lift. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (TardisStartupPhase.useCheapShapes(level, pos)) {
            return Shapes.block();
        }
        Direction facing = state.getValue(FACING);
        VoxelShape outline = TardisExteriorShapes.outline(geoFor(level, pos), facing);
        // A frame whose geo gives no outline can still be targeted as a full cube.
        if (outline.isEmpty()) {
            return Shapes.block();
        }
        double lift = liftAt(level, pos, facing);
        return lift != 0.0 ? outline.move(0, -lift, 0) : outline;
    }

    /** Collision: the frame's own body with the doorway left open. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (TardisStartupPhase.useCheapShapes(level, pos)) {
            return Shapes.empty();
        }
        Direction facing = state.getValue(FACING);
        return TardisExteriorShapes.collisionLowered(geoFor(level, pos), facing, NO_PANELS, 0, 0, 0,
                liftAt(level, pos, facing));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TardisInteriorPortalFrameBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        return type == ModBlockEntities.TARDIS_INTERIOR_PORTAL_FRAME.get()
                ? (lvl, pos, st, be) -> ((TardisInteriorPortalFrameBlockEntity) be).tick(lvl)
                : null;
    }

    /** Never replaced by placing another block into it. */
    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return false;
    }

    /** Players can never mine the frame. */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return 0F;
    }
}
