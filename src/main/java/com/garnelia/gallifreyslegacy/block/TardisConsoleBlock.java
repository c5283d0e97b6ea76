/*
 * A horizontal-facing console block that turns a click into one of its controls, picked by ray and
 * angle, and forwards it to the matching control entity on the server. Right and left clicks both
 * go through pressConsole, which runs controlAlongLook over every Type40 layout slot. That search
 * uses the block entity's console type and visuals and the game time, and shapeHere uses the same
 * inputs for the outline and collision shape. Placement syncs the surrounding proxy blocks, and
 * removal clears them, notifies scanner views and discards this console's control entities.
 */
package com.garnelia.gallifreyslegacy.block;

import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleClick;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlHandler;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleVisuals;
import com.garnelia.gallifreyslegacy.console.physical.Type40ConsoleLayout;
import com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry;
import com.garnelia.gallifreyslegacy.model.TardisConsoleShapes;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Interactable TARDIS console block. */
public class TardisConsoleBlock extends BaseEntityBlock {
    public static final MapCodec<TardisConsoleBlock> CODEC = simpleCodec(TardisConsoleBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Pick tolerance around each control box. */
    public static final double AIM_PAD = 0.14;

    public TardisConsoleBlock(BlockBehaviour.Properties props) {
        super(props);
        // FACING is the only state property, and it defaults to south.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.SOUTH));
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
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The horizontal direction is the one the placer faces, so its opposite turns the
        // console's front toward the placer.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation Mirror gives for the current facing, so both paths
        // update FACING the same way.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The look comes from the block entity's animated renderer, not a baked block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Holding an item does not stop a control press; the result is mapped to its
        // item-interaction form.
        return itemResult(useConsole(level, pos, player, hand, hit.getLocation()));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // useWithoutItem has no hand argument, so the press is treated as main-hand.
        return useConsole(level, pos, player, InteractionHand.MAIN_HAND, hit.getLocation());
    }

    static InteractionResult useConsole(Level level, BlockPos consolePos, Player player, InteractionHand hand,
            Vec3 hitPoint) {
        // A right click is the primary press (left = false).
        return pressConsole(level, consolePos, player, hand, hitPoint, false);
    }

    /** Secondary (left-click) press on a console control. */
    public static InteractionResult punchConsole(Level level, BlockPos consolePos, Player player, Vec3 hitPoint) {
        return pressConsole(level, consolePos, player, InteractionHand.MAIN_HAND, hitPoint, true);
    }

    private static InteractionResult pressConsole(Level level, BlockPos consolePos, Player player,
            InteractionHand hand, Vec3 hitPoint, boolean left) {
        // Off-hand calls pass, so each click acts at most once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        BlockState state = level.getBlockState(consolePos);
        // The position must still hold a console, which also keeps the FACING read below from
        // failing on another block.
        if (!(state.getBlock() instanceof TardisConsoleBlock)) {
            return InteractionResult.PASS;
        }
        Direction facing = state.getValue(FACING);
        ConsoleVisuals visuals = null;
        // Without a block entity, visuals stay null and the control boxes are computed without
        // them.
        if (level.getBlockEntity(consolePos) instanceof TardisConsoleBlockEntity cbe) {
            visuals = cbe.visuals();
        }
        long time = level.getGameTime();
        ConsoleControlId best = controlAlongLook(level, consolePos, player, facing, visuals, time, hitPoint);
        // PASS when no control is aimed at, so the game carries on with its normal handling.
        if (best == null) {
            return InteractionResult.PASS;
        }
        // The client only reports SUCCESS for an aimed control; the press itself runs on the
        // server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Find this console's control entity for the resolved control.
            AABB search = new AABB(consolePos).inflate(2.8D, 1.6D, 2.8D);
            for (ConsoleControlEntity entity : level.getEntitiesOfClass(ConsoleControlEntity.class, search)) {
                if (consolePos.equals(entity.consolePos()) && entity.control() == best) {
                    // Left with sneak gives SNEAK_SECONDARY and left alone gives SECONDARY; right
                    // with sneak gives FULL and right alone gives PRIMARY.
                    ConsoleClick click = left
                            ? (player.isShiftKeyDown() ? ConsoleClick.SNEAK_SECONDARY : ConsoleClick.SECONDARY)
                            : (player.isShiftKeyDown() ? ConsoleClick.FULL : ConsoleClick.PRIMARY);
                    ConsoleControlHandler.handle(serverPlayer, entity, click);
                    return InteractionResult.CONSUME;
                }
            }
            // No entity was found for this console and control, so nothing is handled.
            return InteractionResult.PASS;
        }
        // A non-ServerPlayer on the server is consumed without acting.
        return InteractionResult.CONSUME;
    }

    /**
     * The control the player is aiming at: among the padded control boxes the look ray passes
     * through (or that contain the eye), the one whose center lies angularly closest to the look
     * direction. The ray reaches a little past {@code hitPoint}.
     */
    @Nullable
    private static ConsoleControlId controlAlongLook(Level level, BlockPos consolePos, Player player,
            Direction facing, @Nullable ConsoleVisuals visuals, long time, Vec3 hitPoint) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        // A near-zero look vector cannot be normalized, so no control can be picked.
        if (look.lengthSqr() < 1.0E-8D) {
            return null;
        }
        look = look.normalize();
        // The ray reaches 1.6 past the hit point or 0.75 past interaction range, whichever is
        // longer; eye 2 from the hit with range 4.5 gives max(3.6, 5.25) = 5.25.
        double reach = Math.max(eye.distanceTo(hitPoint) + 1.6D, player.blockInteractionRange() + 0.75D);
        Vec3 end = eye.add(look.scale(reach));

        ConsoleControlId best = null;
        double bestAim = Double.MAX_VALUE;
        for (Type40ConsoleLayout.Slot slot : Type40ConsoleLayout.slots()) {
            // The box depends on console type, visuals and time, so it can follow animation; null
            // means the slot has no box for this type and is skipped.
            AABB box = TardisConsoleShapes.controlBox(consoleType(level, consolePos), slot.id(), facing, visuals, time);
            if (box == null) {
                continue;
            }
            // Layout boxes are block-local, so they are moved to the console's world position and
            // then padded by AIM_PAD on every side.
            AABB world = box.move(consolePos.getX(), consolePos.getY(), consolePos.getZ()).inflate(AIM_PAD);
            // Boxes the ray misses are skipped unless the eye is already inside them.
            if (world.clip(eye, end).isEmpty() && !world.contains(eye)) {
                continue;
            }
            Vec3 center = world.getCenter();
            Vec3 to = center.subtract(eye);
            double along = to.dot(look);
            // along is the center's distance along the look; centers behind the eye, nearer than
            // 0.15 or beyond reach are ignored, which also keeps the division below away from
            // zero.
            if (along > reach || along < 0.15D) {
                continue;
            }
            // The off-axis distance over along is the tangent of the angle to the center; 0.2 off
            // at 2 ahead gives 0.1. With strict less-than, the earlier slot wins a tie.
            double aim = to.subtract(look.scale(along)).length() / along;
            if (aim < bestAim) {
                bestAim = aim;
                best = slot.id();
            }
        }
        return best;
    }

    /** Resolves which console control, if any, the player is aiming at through the looked-at block. */
    @Nullable
    public static ConsoleControlId aimedControl(Player player, Level level, BlockPos lookedAt, Vec3 hitPoint) {
        // A null from consoleOf means no console is tied to the looked-at block.
        BlockPos console = TardisConsoleProxyBlock.consoleOf(level, lookedAt);
        if (console == null) {
            return null;
        }
        BlockState state = level.getBlockState(console);
        // The hasProperty check keeps getValue(FACING) from failing on a state without it.
        if (!(state.getBlock() instanceof TardisConsoleBlock) || !state.hasProperty(FACING)) {
            return null;
        }
        ConsoleVisuals visuals = null;
        if (level.getBlockEntity(console) instanceof TardisConsoleBlockEntity cbe) {
            visuals = cbe.visuals();
        }
        return controlAlongLook(level, console, player, state.getValue(FACING), visuals, level.getGameTime(), hitPoint);
    }

    private static ItemInteractionResult itemResult(InteractionResult r) {
        // PASS and any other value become PASS_TO_DEFAULT_BLOCK_INTERACTION, so the game goes on
        // to useWithoutItem.
        return switch (r) {
            case SUCCESS -> ItemInteractionResult.SUCCESS;
            case CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.CONSUME;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline uses the same animated shape as collision.
        return shapeHere(state, level, pos);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeHere(state, level, pos);
    }

    /** Console shape for the console's type, read from its visuals and the game time. */
    private static VoxelShape shapeHere(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        ConsoleVisuals visuals = null;
        // In a BlockGetter that is not a Level, the shape is computed at time 0.
        long time = 0L;
        if (level.getBlockEntity(pos) instanceof TardisConsoleBlockEntity cbe) {
            visuals = cbe.visuals();
        }
        if (level instanceof Level bl) {
            time = bl.getGameTime();
        }
        // The shape is built at offset 0,0,0 because the game positions block shapes itself.
        return TardisConsoleShapes.shape(consoleType(level, pos), facing, 0, 0, 0, visuals, time);
    }

    private static ResourceLocation consoleType(BlockGetter level, BlockPos pos) {
        // Without a block entity, the default console type from the registry is used.
        if (level.getBlockEntity(pos) instanceof TardisConsoleBlockEntity cbe) {
            return cbe.consoleType();
        }
        return TardisConsoleRegistry.DEFAULT_ID;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Sync the surrounding proxy blocks when newly placed.
        if (!oldState.is(state.getBlock())) {
            // Proxies are synced only when the block itself is new here, not when only its state
            // changes.
            TardisConsoleProxyBlock.sync(level, pos);
        }
        super.onPlace(state, level, pos, oldState, movedByPiston);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // The empty occlusion shape stops the console from hiding neighbouring faces.
        return Shapes.empty();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Cleanup runs only when the console is replaced by another block, not on a facing-only
        // state change.
        if (!state.is(newState.getBlock())) {
            if (level instanceof ServerLevel serverLevel) {
                // All removal work is server-side; scanner views are told first, then proxies are
                // cleared, then the control entities.
                ScannerViews.onConsoleRemoved(serverLevel, pos);
                // Clear the proxy blocks owned by this console.
                TardisConsoleProxyBlock.clearOwned(level, pos);
                // Only entities within 2.5 blocks horizontally and 1.5 vertically are checked, and
                // of those only ones bound to this console's position are discarded.
                AABB box = new AABB(pos).inflate(2.5D, 1.5D, 2.5D);
                for (ConsoleControlEntity entity : level.getEntitiesOfClass(ConsoleControlEntity.class, box)) {
                    if (pos.equals(entity.consolePos())) {
                        entity.discard();
                    }
                }
            }
        }
        // super runs after the cleanup.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TardisConsoleBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The console ticks only on the server, and only for its own block-entity type.
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.TARDIS_CONSOLE.get(),
                (lvl, p, s, be) -> TardisConsoleBlockEntity.serverTick(lvl, p, s, be));
    }
}
