/*
 * A door block that faces away from the player who places it, keeps a block entity, and stores an
 * alignment step that shift-clicks advance on the server. Its outline comes from outlineBox, which
 * takes the interior-door panel shape for the current alignment and widens it to the full cell
 * depth. It falls back to a full cube when that shape is empty or when the startup phase asks for
 * cheap shapes. It never collides, and the ticker handed out for its block entity type does
 * nothing.
 */
package com.garnelia.gallifreyslegacy.block;

import com.garnelia.gallifreyslegacy.blockentity.TardisDoorInserterBlockEntity;
import com.garnelia.gallifreyslegacy.model.TardisDoorAlignment;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A placeable door block with a block entity. Its outline follows the open panel of the
 * {@link TardisInteriorDoorBlock} model; it has no collision. A shift-click cycles the
 * physical alignment.
 */
public class TardisDoorInserterBlock extends BaseEntityBlock {
    public static final MapCodec<TardisDoorInserterBlock> CODEC = simpleCodec(TardisDoorInserterBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Physical alignment step of this door. Shift-click the door to cycle it via
     * {@link TardisDoorAlignment#cycle}.
     */
    public static final IntegerProperty ALIGN = IntegerProperty.create("align", 0, 3);

    public TardisDoorInserterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ALIGN, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ALIGN);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing the opposite of the placer's horizontal direction turns the door's front toward
        // the player; alignment always starts at step 0.
        return this.defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(ALIGN, 0);
    }

    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A plain click returns PASS so that ordinary interaction, such as using a held item, can
        // still happen.
        if (!player.isSecondaryUseActive()) return net.minecraft.world.InteractionResult.PASS;
        // The client only reports success so the arm swings; the state change and the sound happen
        // on the server.
        if (level.isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
        int next = TardisDoorAlignment.cycle(state.getValue(ALIGN));
        level.setBlock(pos, state.setValue(ALIGN, next), Block.UPDATE_ALL);
        // A null player makes the click sound audible to every nearby player, including the one
        // who clicked.
        level.playSound(null, pos, net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.35F, 1.0F);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED leaves the visible door to its block entity renderer instead of a
        // baked block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (com.garnelia.gallifreyslegacy.TardisStartupPhase.useCheapShapes(level, pos)) return Shapes.block();
        AABB b = outlineBox(state.getValue(FACING), state.getValue(ALIGN));
        // If outlineBox finds no panel, the block still keeps a full-cube outline, so it stays
        // selectable.
        return b == null ? Shapes.block() : Shapes.create(b);
    }

    /**
     * Outline box for this door: the full door panel click target of the interior door
     * variant for {@code align}, stretched to a full cell along the facing axis.
     * {@code null} when the panel shape is empty.
     */
    @Nullable
    public static AABB outlineBox(Direction facing, int align) {
        // The variant id is built from the default exterior rather than from block entity data, so
        // the outline depends only on the geo type, facing and align.
        net.minecraft.resources.ResourceLocation id =
                com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer.interiorVariantId(
                        TardisInteriorDoorBlock.geoType(),
                        com.garnelia.gallifreyslegacy.data.TardisData.DEFAULT_EXTERIOR, align);
        // Take the panel's bounds, but span the full cell depth along the facing axis.
        VoxelShape doorBox = com.garnelia.gallifreyslegacy.model.TardisExteriorShapes
                .fullDoorPanelClickTarget(id, facing);
        // Returning null here lets callers choose their own fallback; getShape uses a full block.
        if (doorBox.isEmpty()) return null;
        AABB b = doorBox.bounds();
        double minX = b.minX, minY = b.minY, minZ = b.minZ;
        double maxX = b.maxX, maxY = b.maxY, maxZ = b.maxZ;
        // Example: facing north (Z axis), panel bounds x 0.1..0.9, y 0..2, z 0.4..0.5 become x
        // 0.1..0.9, y 0..2, z 0..1; the height and the cross-axis bounds are kept.
        if (facing.getAxis() == Direction.Axis.Z) { minZ = 0.0; maxZ = 1.0; }
        else { minX = 0.0; maxX = 1.0; }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The door is non-solid.
        return Shapes.empty();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TardisDoorInserterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only this block's own block entity type receives the no-op ticker; any other type gets
        // null, meaning no ticker.
        return type == ModBlockEntities.TARDIS_DOOR_INSERTER.get()
                ? (lvl, pos, st, be) -> {}
                : null;
    }
}
