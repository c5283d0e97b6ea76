/*
 * Surrounds a console block with invisible proxy blocks that store their own offset back to the
 * console, so clicks and shapes can be resolved from any cell of the console's footprint. Every
 * path that reads a proxy (useAt, collisionAt, consoleOf, owns) decodes the offset the same way:
 * subtract XZ_OFFSET from dx and dz, keep dy, then step back by the negated offset. sync runs on
 * the server only. It asks TardisConsoleShapes for the expected cells of the console's type and
 * facing, fills the missing ones where the block is air or replaceable, and deletes owned proxies
 * that are no longer expected. Ownership is positional: a proxy belongs to a console only when its
 * decoded offset lands exactly on that console's position, so proxies pointing at a neighbouring
 * console are skipped by this console's sync and clearOwned.
 */
package com.garnelia.gallifreyslegacy.block;

import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleVisuals;
import com.garnelia.gallifreyslegacy.model.TardisConsoleShapes;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * An invisible proxy cell in the 7x8x7 grid around a {@link TardisConsoleBlock}.
 * Each cell stores its offset {@code (dx, dy, dz)} to the console in its blockstate
 * (biased by {@link #XZ_OFFSET} for {@code dx}/{@code dz}); its shape comes from
 * {@link TardisConsoleShapes} for that offset, and clicks are forwarded to the console.
 *
 * <p>{@link #sync(Level, BlockPos)} / {@link #clearOwned(Level, BlockPos)} place and
 * remove the cells, claiming only expected positions that are air or replaceable.
 */
public class TardisConsoleProxyBlock extends Block {
    public static final MapCodec<TardisConsoleProxyBlock> CODEC = simpleCodec(TardisConsoleProxyBlock::new);

    /** {@code dx}/{@code dz} stored in the blockstate, biased so every value is non-negative. */
    public static final IntegerProperty DX = IntegerProperty.create("dx", 0, 6);
    /**
     * dy is stored unbiased because the grid only extends upward from the console's layer: eight
     * layers, 0 to 7.
     */
    public static final IntegerProperty DY = IntegerProperty.create("dy", 0, 7);
    public static final IntegerProperty DZ = IntegerProperty.create("dz", 0, 6);
    public static final int XZ_OFFSET = 3; // stored dx/dz = real value + 3, so 0 -> -3, 3 -> 0 (origin), 6 -> +3

    public TardisConsoleProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Stored (3, 0, 3) decodes to offset (0, 0, 0), the console's own cell, which sync never
        // fills, so every proxy it places overwrites this default through stateFor.
        registerDefaultState(this.stateDefinition.any().setValue(DX, 3).setValue(DY, 0).setValue(DZ, 3));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DX, DY, DZ);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    // Clicks pass straight through to the real console.
    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        // Item clicks take the same route as empty-hand clicks, and the console's
        // InteractionResult is translated afterwards.
        return itemResult(useAt(state, level, pos, player, hand, hit));
    }

    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // useWithoutItem has no hand parameter, so the console is always told the main hand was
        // used.
        return useAt(state, level, pos, player, net.minecraft.world.InteractionHand.MAIN_HAND, hit);
    }

    private static net.minecraft.world.InteractionResult useAt(BlockState state, Level level, BlockPos pos, Player player,
            net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        // Example: stored (5, 2, 1) decodes to offset (2, 2, -2), so the console sits at
        // pos.offset(-2, -2, 2); the hit location is passed on in world coordinates.
        int dx = state.getValue(DX) - XZ_OFFSET;
        int dy = state.getValue(DY);
        int dz = state.getValue(DZ) - XZ_OFFSET;
        return TardisConsoleBlock.useConsole(level, pos.offset(-dx, -dy, -dz), player, hand, hit.getLocation());
    }

    private static net.minecraft.world.ItemInteractionResult itemResult(net.minecraft.world.InteractionResult result) {
        // Any other value, such as PASS, becomes PASS_TO_DEFAULT_BLOCK_INTERACTION, which lets the
        // normal empty-hand handling run afterwards.
        return switch (result) {
            case SUCCESS -> net.minecraft.world.ItemInteractionResult.SUCCESS;
            case CONSUME, CONSUME_PARTIAL -> net.minecraft.world.ItemInteractionResult.CONSUME;
            case FAIL -> net.minecraft.world.ItemInteractionResult.FAIL;
            default -> net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline/raycast shape is the same as the collision shape.
        return collisionAt(state, level, pos);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collisionAt(state, level, pos);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps this invisible block from hiding the faces of
        // neighbouring blocks.
        return Shapes.empty();
    }

    private static VoxelShape collisionAt(BlockState state, BlockGetter level, BlockPos pos) {
        int dx = state.getValue(DX) - XZ_OFFSET;
        int dy = state.getValue(DY);
        int dz = state.getValue(DZ) - XZ_OFFSET;
        BlockPos consolePos = pos.offset(-dx, -dy, -dz);
        BlockState consoleState = level.getBlockState(consolePos);
        // An orphaned proxy whose console is gone has no shape, so it can be neither hit nor
        // collided with until something removes it.
        if (!(consoleState.getBlock() instanceof TardisConsoleBlock)) {
            return Shapes.empty();
        }
        Direction facing = consoleState.getValue(TardisConsoleBlock.FACING);
        // Without a console block entity, the shape is looked up with null visuals and the default
        // console type.
        ConsoleVisuals visuals = null;
        long gameTime = 0L;
        net.minecraft.resources.ResourceLocation type = com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry.DEFAULT_ID;
        if (level.getBlockEntity(consolePos) instanceof TardisConsoleBlockEntity desk) {
            visuals = desk.visuals();
            type = desk.consoleType();
        }
        // The BlockGetter is not always a full Level; in that case gameTime stays 0 and any
        // time-dependent part of the shape is evaluated at time zero.
        if (level instanceof Level world) {
            gameTime = world.getGameTime();
        }
        return TardisConsoleShapes.shape(type, facing, dx, dy, dz, visuals, gameTime);
    }

    /** Places/refreshes proxies around {@code consolePos} and removes owned ones that are no longer expected. */
    public static void sync(Level level, BlockPos consolePos) {
        // Block changes are made on the server only and reach clients through UPDATE_ALL.
        if (level.isClientSide) return;
        BlockState consoleState = level.getBlockState(consolePos);
        // If the console block is missing, every proxy that still points at this position is
        // removed instead.
        if (!(consoleState.getBlock() instanceof TardisConsoleBlock)) {
            clearOwned(level, consolePos);
            return;
        }
        Direction facing = consoleState.getValue(TardisConsoleBlock.FACING);
        net.minecraft.resources.ResourceLocation consoleType = com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry.DEFAULT_ID;
        if (level.getBlockEntity(consolePos) instanceof TardisConsoleBlockEntity desk) {
            consoleType = desk.consoleType();
        }
        // The cell list depends on console type and facing, so calling sync again after either
        // changes moves the proxies to match.
        java.util.List<TardisConsoleShapes.Cell> cells = TardisConsoleShapes.cells(consoleType, facing);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = 0; dy <= 7; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    // The origin is the console block itself and is never replaced by a proxy.
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    BlockPos target = consolePos.offset(dx, dy, dz);
                    boolean expected = false;
                    // The cells are scanned linearly for each of the 391 grid positions (7 x 8 x 7
                    // minus the origin); cells flagged as origin are ignored.
                    for (TardisConsoleShapes.Cell c : cells) {
                        if (c.dx() == dx && c.dy() == dy && c.dz() == dz && !c.isOrigin()) { expected = true; break; }
                    }
                    BlockState current = level.getBlockState(target);
                    boolean ownedProxy = current.getBlock() instanceof TardisConsoleProxyBlock && owns(current, target, consolePos);
                    if (expected) {
                        // An owned proxy here already stores exactly (dx, dy, dz), because its
                        // decoded offset leads back to consolePos, so it needs no rewrite.
                        if (ownedProxy) continue;
                        // A solid block in the way is left alone, and that cell simply stays
                        // without a proxy.
                        if (current.isAir() || current.canBeReplaced()) {
                            level.setBlock(target, stateFor(dx, dy, dz), Block.UPDATE_ALL);
                        }
                        continue;
                    }
                    // Unexpected cells are cleared only when they hold this console's own proxy;
                    // anything else there is untouched.
                    if (ownedProxy) {
                        level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /** Removes only the proxy cells that this console owns. */
    public static void clearOwned(Level level, BlockPos consolePos) {
        // This is the same grid walk as in sync, minus placement, so the removal range matches
        // exactly the range sync can fill.
        if (level.isClientSide) return;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = 0; dy <= 7; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    BlockPos target = consolePos.offset(dx, dy, dz);
                    BlockState current = level.getBlockState(target);
                    if (current.getBlock() instanceof TardisConsoleProxyBlock && owns(current, target, consolePos)) {
                        level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /** Stored offset -> console position, or {@code null} when {@code pos} is neither console nor proxy. */
    @Nullable
    public static BlockPos consoleOf(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A console position resolves to itself, so callers can pass either a console or a proxy
        // position.
        if (state.getBlock() instanceof TardisConsoleBlock) return pos;
        if (!(state.getBlock() instanceof TardisConsoleProxyBlock)) return null;
        int dx = state.getValue(DX) - XZ_OFFSET;
        int dy = state.getValue(DY);
        int dz = state.getValue(DZ) - XZ_OFFSET;
        // The result is computed purely from the stored offset; whether a console still stands
        // there is not checked.
        return pos.offset(-dx, -dy, -dz);
    }

    private static boolean owns(BlockState proxy, BlockPos proxyPos, BlockPos consolePos) {
        int dx = proxy.getValue(DX) - XZ_OFFSET;
        int dy = proxy.getValue(DY);
        int dz = proxy.getValue(DZ) - XZ_OFFSET;
        // Example: a proxy at (10, 65, 4) storing (4, 1, 3) decodes to (1, 1, 0) and is owned only
        // by a console at (9, 64, 4).
        return proxyPos.offset(-dx, -dy, -dz).equals(consolePos);
    }

    /**
     * The precondition is dx and dz in -3..3 and dy in 0..7; values outside these ranges are
     * rejected by the property's setValue.
     */
    private static BlockState stateFor(int dx, int dy, int dz) {
        return com.garnelia.gallifreyslegacy.registry.ModBlocks.TARDIS_CONSOLE_PROXY.get()
                .defaultBlockState()
                .setValue(DX, dx + XZ_OFFSET)
                .setValue(DY, dy)
                .setValue(DZ, dz + XZ_OFFSET);
    }
}
