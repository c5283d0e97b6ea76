/*
 * Invisible placeholder blocks fill the cells around a TARDIS shell or interior door so those
 * cells get the door's outline, collision and click handling. Each proxy encodes its owner door
 * through FACING plus perp, depth and y offsets, which are facing-relative or, with FOOTPRINT set,
 * absolute deltas. The shape, collision and use queries first recover the owner with doorPosFor,
 * then read its block entity and hand the geometry to TardisExteriorShapes. The static upkeep
 * methods place proxies where a slot carries collision, remove stale owned ones and store the
 * collision cells on the owner. Removing a proxy tears the stack down through onRemove unless a
 * per-thread flag suppresses that during bulk clears.
 */
package com.garnelia.gallifreyslegacy.block;

import com.garnelia.gallifreyslegacy.TardisStartupPhase;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible collision proxy that stands in for the cells of a TARDIS door or shell.
 *
 * <p>The grid follows the door facing:
 *
 * <pre>
 *               axis a+
 *                   A
 *                   |
 *                   |
 *   axis b- &lt;-----------------x-----------------> axis b+
 *                   |
 *                   |
 *                   V
 *               axis a-
 * </pre>
 *
 * <p>{@code PERP_INDEX} is <b>offset + 3</b> on axis b.
 * {@code DEPTH_INDEX} is <b>offset + 3</b> on axis a.
 * {@code Y_OFFSET} is <b>block y</b> measured upward from the door base (0 at foot level).
 *
 * <p>Behaviour:
 * <ul>
 *   <li>Never rendered and never occludes light.</li>
 *   <li>Takes over the water / lava of the cell it is placed into.</li>
 *   <li>Cleared together with its owning door.</li>
 * </ul>
 * </p>
 */
public class TardisDoorProxyBlock extends Block implements SimpleWaterloggedBlock {

    /**
     * Built by simpleCodec from the block Properties alone, so the codec encodes no fields of its
     * own.
     */
    public static final MapCodec<TardisDoorProxyBlock> CODEC = simpleCodec(TardisDoorProxyBlock::new);

    /**
     * Only the four horizontal directions occur. The clockwise neighbour of the facing becomes
     * axis b (perp) and the facing itself becomes axis a (depth) in proxyPosFor, doorPosFor and
     * slotKeyFor.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Set at placement when the replaced cell held water. getFluidState and updateShape read it.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /** Set when the proxy was placed into a lava cell. */
    public static final BooleanProperty LAVALOGGED = BooleanProperty.create("lavalogged");

    /**
     * Suppresses {@link #tearDownStack} in {@link #onRemove} while proxies are cleared in bulk.
     */
    private static final ThreadLocal<Boolean> SUPPRESS_TEARDOWN =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Sets proxy blocks without neighbour notifications while a full rebuild runs;
     * the caller sends one {@code sendBlockUpdated} per touched cell afterwards.
     */
    private static final ThreadLocal<Boolean> BATCH_PROXY_WRITES =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Perpendicular offset (axis b) + 3. */
    public static final IntegerProperty PERP_INDEX = IntegerProperty.create("perp", 0, 8);
    /** Depth offset (axis a) + 3. */
    public static final IntegerProperty DEPTH_INDEX = IntegerProperty.create("depth", 0, 8);
    /** Block y above the door base (0 = foot row). */
    public static final IntegerProperty Y_OFFSET = IntegerProperty.create("y", 0, 7);
    /**
     * {@code true} means this proxy's (perp, depth, y) is an absolute footprint delta from
     * the controller door. {@code false} keeps the per-facing relative mapping.
     */
    public static final BooleanProperty FOOTPRINT = BooleanProperty.create("footprint");

    /**
     * The default state is the centre of the grid: index 3 on both horizontal axes decodes to
     * offset 0, with y 0, facing north, relative mapping and no fluid. stateFor and
     * stateForFootprint start from it and overwrite the grid properties.
     */
    public TardisDoorProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PERP_INDEX, 3)
                .setValue(DEPTH_INDEX, 3)
                .setValue(Y_OFFSET, 0)
                .setValue(FOOTPRINT, false)
                .setValue(WATERLOGGED, false)
                .setValue(LAVALOGGED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /**
     * Block states are shared canonical instances, so == here matches the exact block and every
     * property value at the clicked cell.
     */
    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // A clicked block is asked while the context is built, when getClickedPos() is still the
        // cell beside it: only a proxy asked about its own cell may be replaced.
        return context.getLevel().getBlockState(context.getClickedPos()) == state
                && TardisExteriorShapes.proxyCellAllowsBlockReplacement(
                context.getLevel(), context.getClickedPos(), state);
    }

    /**
     * {@code true} when the proxy {@code state} at {@code pos} may be replaced by a placed block.
     */
    public static boolean isPhantomProxy(BlockGetter level, BlockPos pos, BlockState state) {
        // Same predicate that canBeReplaced and onRemove use, but without the clicked-position
        // guard, so any proxy cell can be asked about directly.
        return TardisExteriorShapes.proxyCellAllowsBlockReplacement(level, pos, state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All seven properties must be registered here. setValue on a property missing from the
        // definition throws, which would break the constructor and the stateFor helpers.
        builder.add(FACING, PERP_INDEX, DEPTH_INDEX, Y_OFFSET, FOOTPRINT, WATERLOGGED, LAVALOGGED);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // Lava is checked first, so a state with both flags set reports lava. Placement derives
        // both flags from the replaced cell's fluid tags, so a proxy placed into a lava source
        // keeps a lava source in that cell.
        if (state.getValue(LAVALOGGED)) {
            return Fluids.LAVA.getSource(false);
        }
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos) {
        // Standard waterlogged handling: the scheduled water tick lets the proxy's water source
        // spread as its neighbours change. Only the water flag schedules a tick here.
        if (state.getValue(WATERLOGGED)) {
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        // When the block below the proxy changes, neighborPos is that lower cell and the owner's
        // lift is refreshed for it. refreshLiftForGroundCell needs a full Level, so callers
        // holding only a LevelAccessor skip this step.
        if (direction == Direction.DOWN && level instanceof Level world) {
            TardisExteriorBlockEntity.refreshLiftForGroundCell(world, neighborPos);
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The proxy draws nothing; its cells carry only shapes and interaction.
        return RenderShape.INVISIBLE;
    }

    /**
     * Lowers an exterior pick shape by the rest lift, then applies the grid offset.
     */
    private static VoxelShape shiftExteriorPick(VoxelShape shape,
                                              TardisExteriorGridOffset.Offset grid,
                                              Direction facing,
                                              double lift) {
        // A null or empty pick becomes an empty shape, so the grid move is only ever applied to
        // real geometry.
        if (shape == null || shape.isEmpty()) {
            return Shapes.empty();
        }
        // Example: a shell resting 0.25 blocks low moves the pick down by 0.25 before the grid
        // offset is applied. A zero lift skips the move.
        if (lift != 0.0) {
            shape = shape.move(0.0, -lift, 0.0);
        }
        // The false argument selects the non-diagonal grid mapping. Diagonal shells already
        // returned a full cell in getShape before this helper is reached.
        return TardisExteriorGridOffset.moveShape(shape, grid, facing, false);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level,
                                  BlockPos pos, CollisionContext ctx) {
        // While startup asks for cheap shapes the proxy has no outline, and the method returns
        // before touching the owner.
        if (TardisStartupPhase.useCheapShapes(level, pos)) {
            return Shapes.empty();
        }
        Direction facing = state.getValue(FACING);
        int perp   = perpOffset(state);
        int depth  = depthOffset(state);
        int y      = yOffset(state);
        boolean footprint = state.getValue(FOOTPRINT);
        // Recovers the owner from this proxy's own offsets. Every later lookup in this method
        // reads the cell at doorPos, not at pos.
        BlockPos doorPos = doorPosFor(pos, facing, perp, depth, y, footprint);

        // Type and lift come from the owner's block entity when one is loaded. Without one, the
        // type falls back to DEFAULT_TYPE and the lift to TardisExteriorShapes.restLift.
        ResourceLocation type = doorGeoTypeFor(level, doorPos);
        double lift = doorRestLift(level, doorPos);

        BlockState doorState = level.getBlockState(doorPos);
        // Diagonal is read only from a TardisExteriorBlock that has the property, so interior
        // doors and absent owners count as non-diagonal.
        boolean diagonal = doorState.getBlock() instanceof TardisExteriorBlock
                && doorState.hasProperty(TardisExteriorBlock.DIAGONAL)
                && doorState.getValue(TardisExteriorBlock.DIAGONAL);

        // Diagonal shells pick as a full cell.
        if (diagonal) {
            // A full cube, lowered by the rest lift when there is one. For a lift of 0.5 the pick
            // spans y -0.5 to 0.5 of this cell.
            VoxelShape full = Shapes.block();
            return lift != 0.0 ? full.move(0, -lift, 0) : full;
        }

        // Interior door: shut leaves use the panel click target, open ones the doorway or panel shapes.
        if (level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity intr) {
            // In this branch shapes are lowered by the lift only; no grid offset is applied.
            TardisExteriorShapes.PanelStates ps = panelStatesFor(doorState, intr);
            // With both leaves shut, the panel click target for this slot is the pick. Only
            // non-empty shapes are moved, so an empty result stays empty.
            if (!ps.leftOpen() && !ps.rightOpen()) {
                VoxelShape closed = TardisExteriorShapes.doorPanelClickTarget(type, facing, perp, depth, y);
                return lift != 0.0 && !closed.isEmpty() ? closed.move(0, -lift, 0) : closed;
            }
            // With a leaf open, cells whose open slot carves collision away get the doorway
            // interaction shape. Other cells pick the open panels.
            boolean paintedInteriorCell =
                    TardisExteriorShapes.interiorOpenSlotCarvesCollision(type, facing, ps, perp, depth, y);
            if (paintedInteriorCell) {
                VoxelShape aim = TardisExteriorShapes.doorwayInteractionShape(type, facing, ps, perp, depth, y);
                return lift != 0.0 && !aim.isEmpty() ? aim.move(0, -lift, 0) : aim;
            }
            VoxelShape pick = TardisExteriorShapes.doorPanels(type, facing, ps, perp, depth, y);
            return lift != 0.0 && !pick.isEmpty() ? pick.move(0, -lift, 0) : pick;
        }

        // Exterior: open vestibules and passable doorways pick the panels or the doorway shape.
        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
            TardisExteriorShapes.PanelStates ps = panelStatesFor(doorState, ext);
            // Open vestibules pick the panels at their slot, shifted by lift and grid, before the
            // passable-doorway check below.
            if (ext.isVestibule() && (ps.leftOpen() || ps.rightOpen())) {
                TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
                VoxelShape pick = TardisExteriorShapes.doorPanels(type, facing, ps, perp, depth, y);
                return shiftExteriorPick(pick, grid, facing, lift);
            }
            // For a passable doorway, passage cells return the doorway interaction shape and other
            // cells the panel shapes, both shifted. An exterior that is neither an open vestibule
            // nor passable falls through to the outline.
            if (TardisExteriorShapes.isDoorwayPassable(ps, ext.exteriorType())) {
                TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
                if (TardisExteriorShapes.isPortalPassageCell(type, facing, perp, depth, y, false)) {
                    VoxelShape aim =
                            TardisExteriorShapes.doorwayInteractionShape(type, facing, ps, perp, depth, y);
                    return shiftExteriorPick(aim, grid, facing, lift);
                } else {
                    VoxelShape pick = TardisExteriorShapes.doorPanels(type, facing, ps, perp, depth, y);
                    return shiftExteriorPick(pick, grid, facing, lift);
                }
            }
        }

        // Reached for exteriors that are neither open vestibules nor passable, and when no door
        // block entity is loaded. diagonal is always false here, because diagonal shells returned
        // above.
        VoxelShape outline = TardisExteriorShapes.exteriorProxyOutline(
                type, facing, diagonal, perp, depth, y, lift, TardisExteriorBlock.gridOffset(doorState));
        if (!outline.isEmpty()) {
            return outline;
        }
        // With the owner loaded an empty pick is returned; otherwise a minimal click target.
        boolean ownerLoaded = level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity
                || level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity;
        // An empty outline with a loaded owner means this cell has no geometry. Without an owner,
        // proxyClickTarget keeps the orphaned proxy pickable.
        if (ownerLoaded) {
            return Shapes.empty();
        }
        return TardisExteriorShapes.proxyClickTarget(facing, perp, depth);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level,
                                           BlockPos pos, CollisionContext ctx) {
        // Same startup shortcut as getShape: there is no collision until full shapes are allowed.
        if (TardisStartupPhase.useCheapShapes(level, pos)) {
            return Shapes.empty();
        }
        Direction facing = state.getValue(FACING);
        int perp   = perpOffset(state);
        int depth  = depthOffset(state);
        int y      = yOffset(state);
        // Unlike getShape, no type or lift is read up front; each owner branch resolves its own.
        BlockPos doorPos = doorPosFor(pos, facing, perp, depth, y, state.getValue(FOOTPRINT));

        BlockState doorState = level.getBlockState(doorPos);
        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
            // An exterior can switch collision off for all of its proxies at once. This is checked
            // before any shape work.
            if (ext.suppressesCollision()) {
                return Shapes.empty();
            }
            TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
            // pos.subtract(doorPos) is the world-space delta that diagonal shells use. For a proxy
            // at (10, 65, 12) owned by a door at (9, 64, 12) it is (1, 1, 0).
            return computeExteriorProxyCollisionShape(
                    level, doorPos, facing, ext.exteriorType(), grid, perp, depth, y, pos.subtract(doorPos));
        }
        if (level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity intr) {
            double lift = doorRestLift(level, doorPos);
            ResourceLocation geo = intr.geoVariant();
            // For a tucked doorway the live leaf state is ignored. Cells at depth 0 use the
            // four-false PanelStates, so their collision does not change as the leaves move.
            if (intr.isTuckedDoorway()) {
                // Tucked doorway: only the door-plane row carries collision.
                if (depth != 0) {
                    return Shapes.empty();
                }
                return TardisExteriorShapes.collisionLowered(geo, facing,
                        new TardisExteriorShapes.PanelStates(false, false, false, false),
                        perp, depth, y, lift);
            }
            TardisExteriorShapes.PanelStates panels = panelStatesFor(doorState, intr);
            // The linked flag feeds both traversal-clear tests below.
            boolean portalsLinked = intr.syncedPortalsLinked();
            // Interior door variants: off-plane rows are empty when both leaves are shut or the
            // portal traversal is clear, otherwise they keep the live collision.
            boolean interiorDoor = TardisDoorsGeoComposer.isInteriorDoorVariant(geo);
            if (interiorDoor && depth != 0) {
                // Both leaves count as shut only when the door state carries both open properties
                // and both are false. A state without them is never treated as shut.
                boolean shutLeaves =
                        doorState.hasProperty(TardisInteriorDoorBlock.OPEN_LEFT)
                                && doorState.hasProperty(TardisInteriorDoorBlock.OPEN_RIGHT)
                                && !doorState.getValue(TardisInteriorDoorBlock.OPEN_LEFT)
                                && !doorState.getValue(TardisInteriorDoorBlock.OPEN_RIGHT);
                if (shutLeaves
                        || TardisExteriorShapes.interiorSlotPortalTraversalClear(
                        geo, facing, panels, perp, depth, y, portalsLinked)) {
                    return Shapes.empty();
                }
                return TardisExteriorShapes.collisionLowered(geo, facing, panels, perp, depth, y, lift);
            }
            // For depth-0 cells and non-interior variants, a clear traversal falls back to the
            // four-false PanelStates collision rather than to an empty shape as the off-plane rows
            // above do.
            if (TardisExteriorShapes.interiorSlotPortalTraversalClear(
                    geo, facing, panels, perp, depth, y, portalsLinked)) {
                return TardisExteriorShapes.collisionLowered(geo, facing,
                        new TardisExteriorShapes.PanelStates(false, false, false, false),
                        perp, depth, y, lift);
            }
            // Shut leaves use the shut panel collision first.
            boolean shut = doorState.hasProperty(TardisInteriorDoorBlock.OPEN_LEFT)
                    && doorState.hasProperty(TardisInteriorDoorBlock.OPEN_RIGHT)
                    && !doorState.getValue(TardisInteriorDoorBlock.OPEN_LEFT)
                    && !doorState.getValue(TardisInteriorDoorBlock.OPEN_RIGHT);
            if (shut) {
                // The shut attempt uses the panel states that shutPanelStates gives for this
                // variant instead of the live ones.
                TardisExteriorShapes.PanelStates closed = TardisExteriorShapes.shutPanelStates(geo);
                VoxelShape closedShape = TardisExteriorShapes.collisionLowered(
                        geo, facing, closed, perp, depth, y, lift);
                // The owner cell falls back to the dedicated shut collision when the panels are empty.
                if (closedShape.isEmpty() && perp == 0 && depth == 0 && y == 0) {
                    // Only the cell whose three offsets are all zero takes the dedicated shut
                    // collision. An empty result there still falls through to the live collision.
                    closedShape = TardisExteriorShapes.interiorDoorShutCollision(geo, facing, lift);
                }
                if (!closedShape.isEmpty()) {
                    return closedShape;
                }
            }
            // Live collision from the current panel flags. When it is empty the cell has no
            // collision, whether or not the doorway is passable.
            VoxelShape live = TardisExteriorShapes.collisionLowered(
                    geo, facing, panels, perp, depth, y, lift);
            if (!live.isEmpty()) {
                return live;
            }
            if (TardisExteriorShapes.isDoorwayPassable(panels, geo)) {
                return Shapes.empty();
            }
            return Shapes.empty();
        }
        // Owners without an exterior or interior door block entity, including absent owners, give
        // no collision.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Proxies are invisible; never contribute to light-occlusion checks.
        return Shapes.empty();
    }

    /**
     * Player right-clicks the proxy stack → forward to the source door's
     * {@code onUse} (or the vestibule door handling).
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player, BlockHitResult hit) {
        Direction facing = state.getValue(FACING);
        int perp   = perpOffset(state);
        int depth  = depthOffset(state);
        int y      = yOffset(state);
        BlockPos doorPos = doorPosFor(pos, facing, perp, depth, y, state.getValue(FOOTPRINT));
        BlockState doorState = level.getBlockState(doorPos);

        // Vestibule exteriors resolve their own panel hit from the player and skip the generic
        // isDoorPanelHit test below. A null result means no panel was aimed at.
        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext && ext.isVestibule()) {
            BlockHitResult panelHit =
                    TardisExteriorBlock.resolveVestibulePanelHit(doorState, level, doorPos, player, hit);
            if (panelHit == null) {
                return InteractionResult.PASS;
            }
            // The client returns SUCCESS without calling the vestibule handler; useVestibuleDoors
            // runs only on the server side.
            if (level.isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            return TardisExteriorBlock.useVestibuleDoors(level, ext, player, panelHit);
        }

        // All other owners require the aim to land on the door panels. A miss returns PASS, so the
        // interaction is not consumed.
        if (!isDoorPanelHit(state, level, pos, player, hit)) {
            return InteractionResult.PASS;
        }

        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
            // Non-vestibule exteriors receive the original proxy hit unchanged.
            return ext.onUse(doorState, level, doorPos, player, hit);
        }
        if (level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity intr) {
            // Prefer the panel ray hit, then a cross-portal hit.
            BlockHitResult panelHit = TardisInteriorDoorBlock.resolveInteriorDoorPanelHit(
                    doorState, level, doorPos, player);
            // The panel hit is recomputed from the player's view of the door. Only when that
            // misses is the cross-portal check tried, and the resolved hit, not the proxy hit,
            // goes to onUse.
            if (panelHit == null) {
                panelHit = TardisInteriorDoorBlock.acceptCrossPortalDoorHit(doorState, level, doorPos, player, hit);
            }
            if (panelHit == null) {
                return InteractionResult.PASS;
            }
            return intr.onUse(doorState, level, doorPos, player, panelHit);
        }
        // With no door block entity at the owner position, the click is passed on.
        return InteractionResult.PASS;
    }

    /**
     * {@code true} when this proxy blocks a cross-portal pick: always without a loaded owner,
     * never while the doorway is shut, and only outside the passage cells while it is passable.
     */
    public static boolean proxyBlocksCrossPortalPick(BlockGetter level, BlockPos pos, BlockState state) {
        // During cheap startup shapes, the proxy never blocks a cross-portal pick.
        if (TardisStartupPhase.useCheapShapes(level, pos)) {
            return false;
        }
        Direction facing = state.getValue(FACING);
        int perp   = perpOffset(state);
        int depth  = depthOffset(state);
        int y      = yOffset(state);
        BlockPos doorPos = doorPosFor(pos, facing, perp, depth, y, state.getValue(FOOTPRINT));
        // For interior owners the type is the geo variant; it drives both the passability test and
        // the passage-cell test.
        ResourceLocation type = doorGeoTypeFor(level, doorPos);
        BlockState doorState = level.getBlockState(doorPos);
        if (level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity intr) {
            TardisExteriorShapes.PanelStates ps = panelStatesFor(doorState, intr);
            if (!TardisExteriorShapes.isDoorwayPassable(ps, type)) {
                return false;
            }
            return !TardisExteriorShapes.isPortalPassageCell(type, facing, perp, depth, y, false);
        }
        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
            TardisExteriorShapes.PanelStates ps = panelStatesFor(doorState, ext);
            // Exteriors follow the same rule, with passability checked against ext.exteriorType(),
            // which is the value doorGeoTypeFor returned above.
            if (!TardisExteriorShapes.isDoorwayPassable(ps, ext.exteriorType())) {
                return false;
            }
            return !TardisExteriorShapes.isPortalPassageCell(type, facing, perp, depth, y, false);
        }
        return true;
    }

    public static boolean isDoorPanelHit(BlockState state, BlockGetter level,
                                           BlockPos pos, Player player) {
        // Without a hit, diagonal shells fall back to the player's ray instead of the exact hit
        // location.
        return isDoorPanelHit(state, level, pos, player, null);
    }

    /**
     * Whether the player aims at the owning door's panels
     * (see {@link TardisInteriorDoorBlock#isDoorPanelHit} for interior doors).
     */
    public static boolean isDoorPanelHit(BlockState state, BlockGetter level,
                                           BlockPos pos, Player player, @Nullable BlockHitResult hit) {
        Direction facing = state.getValue(FACING);
        int perp   = perpOffset(state);
        int depth  = depthOffset(state);
        int y      = yOffset(state);
        BlockPos doorPos = doorPosFor(pos, facing, perp, depth, y, state.getValue(FOOTPRINT));
        ResourceLocation type = doorGeoTypeFor(level, doorPos);
        double lift = doorRestLift(level, doorPos);
        BlockState doorState = level.getBlockState(doorPos);

        // Interior doors are recognised by block type, not block entity, and answer the whole test
        // themselves.
        if (doorState.getBlock() instanceof TardisInteriorDoorBlock) {
            return TardisInteriorDoorBlock.isDoorPanelHit(doorState, level, doorPos, player, hit);
        }
        if (doorState.getBlock() instanceof TardisExteriorBlock
                && doorState.hasProperty(TardisExteriorBlock.DIAGONAL)
                && doorState.getValue(TardisExteriorBlock.DIAGONAL)) {
            TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
            // With both a hit and a player, the exact hit location decides. Otherwise the player's
            // ray is cast against the diagonal door.
            if (hit != null && player != null) {
                return TardisExteriorShapes.diagonalHitIsOnDoor(
                        type, facing, doorPos, lift, grid, hit.getLocation(), player);
            }
            return TardisExteriorShapes.playerRayHitsDiagonalDoor(
                    type, facing, doorPos, lift, grid, player);
        }
        // A loaded non-diagonal exterior tests the panel footprint of the door as a whole,
        // independent of which proxy was hit.
        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity
                && doorState.getBlock() instanceof TardisExteriorBlock) {
            TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
            return TardisExteriorShapes.playerRayHitsDoorPanelsFootprint(
                    type, facing, doorPos, player, lift, grid, false);
        }
        // Reached by exterior blocks without a block entity and by owners of any other kind; those
        // other owners use a zero grid offset.
        TardisExteriorGridOffset.Offset grid = doorState.getBlock() instanceof TardisExteriorBlock
                ? TardisExteriorBlock.gridOffset(doorState)
                : TardisExteriorGridOffset.Offset.ZERO;
        boolean diagonal = doorState.getBlock() instanceof TardisExteriorBlock
                && doorState.getValue(TardisExteriorBlock.DIAGONAL);
        // A shifted, non-diagonal grid needs the footprint test. An unshifted grid uses the
        // per-cell test, which also takes this proxy's position and offsets.
        if (!grid.isZero() && !diagonal) {
            return TardisExteriorShapes.playerRayHitsDoorPanelsFootprint(
                    type, facing, doorPos, player, lift, grid, false);
        }
        return TardisExteriorShapes.playerRayHitsDoorPanels(
                type, facing, perp, depth, y, player, pos, lift, grid, diagonal);
    }

    /**
     * Vertical rest lift of the owning door.
     *
     * <p>Exterior block entities always report their frozen render lift. While
     * {@link TardisExteriorShapes#isComputingRestLift} is active other owners report 0;
     * otherwise they fall back to {@code TardisExteriorShapes.restLift}.
     */
    private static double doorRestLift(BlockGetter level, BlockPos doorPos) {
        // While a rest lift is being computed, owners without an exterior block entity report 0
        // instead of calling restLift again. Exteriors report their frozen lift in both branches.
        if (TardisExteriorShapes.isComputingRestLift()) {
            if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
                return ext.frozenRenderLift();
            }
            return 0.0;
        }
        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
            return ext.frozenRenderLift();
        }
        return TardisExteriorShapes.restLift(level, doorPos);
    }

    /**
     * Proxies of interior doors and vestibule exteriors cannot be mined.
     */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Zero progress means survival mining never finishes. Creative breaking does not use
        // progress, so onDestroyedByPlayer refuses removal for the same proxies.
        if (isInteriorDoorProxy(level, pos, state) || isVestibuleExteriorProxy(level, pos, state)) {
            return 0.0F;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    /**
     * Interior-door and vestibule proxies are never destroyed by players. Otherwise a creative
     * player breaking the proxy of an exterior plays the delete cue on the shell.
     */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos,
                                       Player player, boolean willHarvest, FluidState fluid) {
        // Returning false leaves the proxy in place. Player breaking therefore never reaches
        // onRemove, or the stack teardown, for these proxies.
        if (isInteriorDoorProxy(level, pos, state) || isVestibuleExteriorProxy(level, pos, state)) {
            return false;
        }

        // The cue plays only in creative and only while the owner is still an exterior shell.
        // Removal then continues in super, and onRemove normally tears the stack down.
        if (player != null && player.isCreative()) {
            BlockPos doorPos = ownerDoorPos(pos, state);
            if (level.getBlockState(doorPos).getBlock() instanceof TardisExteriorBlock) {
                TardisExteriorBlock.playShellCue(level, doorPos, "tardis/tardis_delete");
            }
        }

        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    /**
     * @return {@code true} if this proxy belongs to a TARDIS interior door.
     */
    public static boolean isInteriorDoorProxy(BlockGetter level,
                                              BlockPos proxyPos,
                                              BlockState proxyState) {
        // The block check comes first because ownerDoorPos reads proxy-only properties, which
        // would throw for any other block's state.
        if (!(proxyState.getBlock() instanceof TardisDoorProxyBlock)) return false;
        BlockPos doorPos = ownerDoorPos(proxyPos, proxyState);
        return level.getBlockState(doorPos).getBlock() instanceof TardisInteriorDoorBlock;
    }

    /** {@code true} when this proxy's owner door is a vestibule exterior. */
    public static boolean isVestibuleExteriorProxy(BlockGetter level,
                                                   BlockPos proxyPos,
                                                   BlockState proxyState) {
        if (!(proxyState.getBlock() instanceof TardisDoorProxyBlock)) return false;
        BlockPos doorPos = ownerDoorPos(proxyPos, proxyState);
        // Only a loaded exterior block entity flagged as a vestibule counts; the owner's block
        // type is not checked.
        return level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext && ext.isVestibule();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean movedByPiston) {
        // Teardown runs only on the server, only when the cell turns into a different block, only
        // outside suppressed bulk clears, and not when another TARDIS structure block takes the
        // cell. A state change that keeps this block, such as a new water flag, never tears down.
        if (!state.is(newState.getBlock())
                && !level.isClientSide()
                && !SUPPRESS_TEARDOWN.get()
                // Replacing with another TARDIS structure block does not tear the stack down.
                && !isTardisStructureBlock(newState)) {
            // Interior-door and vestibule proxies removed by other means never take their door
            // with them; only the normal removal runs.
            if (isInteriorDoorProxy(level, pos, state) || isVestibuleExteriorProxy(level, pos, state)) {
                super.onRemove(state, level, pos, newState, movedByPiston);
                return;
            }
            // A block placed into a replaceable proxy cell leaves the door standing.
            boolean walledOver = !newState.isAir();
            // Example: mining a proxy leaves air, so the door and all sibling proxies are removed.
            // A non-air block written into a cell that does not allow replacement tears down as
            // well.
            if (!walledOver
                    || !TardisExteriorShapes.proxyCellAllowsBlockReplacement(level, pos, state)) {
                tearDownStack(level, pos, state.getValue(FACING),
                        perpOffset(state), depthOffset(state), yOffset(state),
                        state.getValue(FOOTPRINT));
            }
        }
        // super.onRemove runs in every path, including the early return above.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** TARDIS door/shell blocks that replace a proxy without tearing down the stack. */
    private static boolean isTardisStructureBlock(BlockState state) {
        // An exterior, interior door, portal frame or proxy block taking the cell counts as part
        // of the structure, so the stack survives the swap.
        return state.getBlock() instanceof TardisExteriorBlock
                || state.getBlock() instanceof TardisInteriorDoorBlock
                || state.getBlock() instanceof TardisInteriorPortalFrameBlock
                || state.getBlock() instanceof TardisDoorProxyBlock;
    }

    /**
     * Applies the grid offset of a {@link TardisExteriorBlock} owner to a proxy shape.
     */
    private static VoxelShape applyExteriorGridShift(VoxelShape shape,
                                                   BlockState doorState,
                                                   Direction facing) {
        // Owners that are not exterior shells get the shape back unmoved. Exteriors pass their
        // diagonal flag so moveShape can apply the diagonal mapping.
        if (!(doorState.getBlock() instanceof TardisExteriorBlock)) {
            return shape;
        }
        boolean diagonal = doorState.getValue(TardisExteriorBlock.DIAGONAL);
        return TardisExteriorGridOffset.moveShape(
                shape, TardisExteriorBlock.gridOffset(doorState), facing, diagonal);
    }

    // ---------------------------------------------------------------
    //  Geometry helpers & state constructors
    // ---------------------------------------------------------------

    public static int perpOffset(BlockState state) {
        // Index 0..8 decodes to offset -3..+5. Example: PERP_INDEX 5 is two cells along axis b,
        // and index 0 is three cells the other way.
        return state.getValue(PERP_INDEX) - 3;
    }

    /**
     * Same decoding on axis a. For footprint proxies this value carries the z delta instead.
     */
    public static int depthOffset(BlockState state) {
        return state.getValue(DEPTH_INDEX) - 3;
    }

    /**
     * No bias is applied: y counts 0..7 upward from the door base, so proxy offsets never point
     * below it.
     */
    public static int yOffset(BlockState state) {
        return state.getValue(Y_OFFSET);
    }

    /**
     * Source door BlockPos for a proxy at {@code proxyPos}, oriented by the
     * proxy's {@link #FACING} and (perp, depth, y) offsets.
     */
    public static BlockPos ownerDoorPos(BlockPos proxyPos, BlockState proxyState) {
        // The FOOTPRINT flag picks the inverse mapping, so callers need not know which kind of
        // proxy they hold.
        Direction facing = proxyState.getValue(FACING);
        boolean footprint = proxyState.getValue(FOOTPRINT);
        return doorPosFor(proxyPos, facing, perpOffset(proxyState), depthOffset(proxyState), yOffset(proxyState), footprint);
    }

    /** Helper: build a proxy state at the given (facing, perp, depth, y) offsets. */
    public static BlockState stateFor(Direction facing, int perpOffset, int depthOffset, int yOffset) {
        // Offsets must keep the stored values inside the property ranges: perp and depth -3..5, y
        // 0..7. setValue throws otherwise. Example: perp -2, depth 1, y 4 stores indices 1, 4 and
        // 4.
        return ModBlocks.TARDIS_DOOR_PROXY.get().defaultBlockState()
                .setValue(FACING, facing)
                .setValue(PERP_INDEX, perpOffset + 3)
                .setValue(DEPTH_INDEX, depthOffset + 3)
                .setValue(Y_OFFSET, yOffset)
                .setValue(FOOTPRINT, false);
    }

    /** Footprint constructor: absolute delta from the controller door. */
    public static BlockState stateForFootprint(Direction facing, int dx, int dy, int dz) {
        // Deltas are in world axes: dx goes into PERP_INDEX, dz into DEPTH_INDEX and dy into
        // Y_OFFSET, so for footprint proxies those names no longer mean facing-relative axes.
        // Example: a cell at door + (2, 1, -1) stores indices 5, 2 and y 1.
        return ModBlocks.TARDIS_DOOR_PROXY.get().defaultBlockState()
                .setValue(FACING, facing)
                .setValue(PERP_INDEX, dx + 3)
                .setValue(DEPTH_INDEX, dz + 3)
                .setValue(Y_OFFSET, dy)
                .setValue(FOOTPRINT, true);
    }

    private static TardisExteriorShapes.PanelStates panelStatesFor(BlockState doorState,
                                                                  TardisExteriorBlockEntity ext) {
        // The flags are built in the order closed-left, closed-right, open-left, open-right. true
        // is passed alongside OPEN_LEFT and false alongside OPEN_RIGHT in each bone check.
        TardisExteriorShapes.PanelStates ps = new TardisExteriorShapes.PanelStates(
                TardisExteriorBlock.isBonePanelClosedSolid(
                        doorState, TardisExteriorBlock.OPEN_LEFT, ext, true),
                TardisExteriorBlock.isBonePanelClosedSolid(
                        doorState, TardisExteriorBlock.OPEN_RIGHT, ext, false),
                TardisExteriorBlock.isBonePanelOpenSolid(
                        doorState, TardisExteriorBlock.OPEN_LEFT, ext, true),
                TardisExteriorBlock.isBonePanelOpenSolid(
                        doorState, TardisExteriorBlock.OPEN_RIGHT, ext, false));
        return ps;
    }

    private static TardisExteriorShapes.PanelStates panelStatesFor(BlockState doorState,
                                                                   TardisInteriorDoorBlockEntity intr) {
        // Same four-flag order as the exterior overload, read through the interior door block's
        // bone checks.
        return new TardisExteriorShapes.PanelStates(
                TardisInteriorDoorBlock.isBonePanelClosedSolid(
                        doorState, TardisInteriorDoorBlock.OPEN_LEFT, intr, true),
                TardisInteriorDoorBlock.isBonePanelClosedSolid(
                        doorState, TardisInteriorDoorBlock.OPEN_RIGHT, intr, false),
                TardisInteriorDoorBlock.isBonePanelOpenSolid(
                        doorState, TardisInteriorDoorBlock.OPEN_LEFT, intr, true),
                TardisInteriorDoorBlock.isBonePanelOpenSolid(
                        doorState, TardisInteriorDoorBlock.OPEN_RIGHT, intr, false));
    }

    /**
     * Collision for one exterior shell proxy of the door at {@code doorPos}.
     * Diagonal shells map cells through {@code diagonalCellOffset}.
     *
     * <p>Vestibules use the tucked passage collision when available; passable doorways use
     * the open-door collision when available; otherwise the shell collision applies.</p>
     */
    static VoxelShape computeExteriorProxyCollisionShape(BlockGetter level,
                                                        BlockPos doorPos,
                                                        Direction facing,
                                                        ResourceLocation type,
                                                        TardisExteriorGridOffset.Offset grid,
                                                        int perp,
                                                        int depth,
                                                        int y,
                                                        BlockPos diagonalCellOffset) {
        // Diagonal is read from the door state here, regardless of what the caller passed. Only a
        // TardisExteriorBlock with the property can be diagonal.
        BlockState doorState = level.getBlockState(doorPos);
        boolean diagonal = doorState.getBlock() instanceof TardisExteriorBlock
                && doorState.hasProperty(TardisExteriorBlock.DIAGONAL)
                && doorState.getValue(TardisExteriorBlock.DIAGONAL);

        double lift;
        TardisExteriorShapes.PanelStates panels;
        // extType starts as the caller's type and is replaced by the block entity's own exterior
        // type when one is loaded.
        ResourceLocation extType = type;
        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
            lift = ext.frozenRenderLift();
            panels = panelStatesFor(doorState, ext);
            extType = ext.exteriorType();
            // Vestibules prefer the tucked passage collision. A null result means it does not
            // apply and the rules below run, whereas an empty shape is returned as "no collision".
            if (ext.isVestibule()) {
                VoxelShape porch = TardisExteriorShapes.tuckedPassageCollision(
                        extType, facing, diagonal, panels, perp, depth, y, lift, grid, true);
                if (porch != null) {
                    return porch;
                }
            }
        } else {
            // No block entity: derive lift and panels from the door block state.
            lift = TardisExteriorShapes.restLift(level, doorPos, facing, diagonal, type, grid);
            panels = TardisExteriorShapes.entityPanelStates(
                    doorState.getValue(TardisExteriorBlock.OPEN_LEFT),
                    doorState.getValue(TardisExteriorBlock.OPEN_RIGHT), type);
        }

        // Passable shells first try the dedicated open-door collision. A null result again means
        // falling through to the shell rules.
        if (TardisExteriorShapes.isDoorwayPassable(panels, extType)) {
            VoxelShape openShell = TardisExteriorShapes.materialisedOpenDoorProxyCollision(
                    extType, facing, diagonal, panels, perp, depth, y, diagonalCellOffset, lift, grid);
            if (openShell != null) {
                return openShell;
            }
        }

        // Shell collision works from panel flags adjusted for the exterior type, not from the raw
        // ones.
        TardisExteriorShapes.PanelStates collisionPanels = TardisExteriorShapes.exteriorShellCollisionPanels(
                panels, extType);
        // Diagonal shells index by the world-space cell offset and do not take perp, depth or y.
        // Straight shells take the slot offsets and not the cell offset.
        if (diagonal) {
            return TardisExteriorShapes.diagonalCellCollision(
                    extType, facing, diagonalCellOffset, collisionPanels, lift, grid, true);
        }
        return TardisExteriorShapes.exteriorProxyCollision(
                extType, facing, diagonal, collisionPanels, perp, depth, y, lift, grid);
    }

    /**
     * {@code true} when this exterior proxy slot carries collision.
     */
    public static boolean exteriorProxySlotCarriesCollision(BlockGetter level,
                                                            BlockPos doorPos,
                                                            Direction facing,
                                                            ResourceLocation type,
                                                            TardisExteriorGridOffset.Offset grid,
                                                            int perp,
                                                            int depth,
                                                            int y) {
        // Passes a zero cell offset, so this answers for straight shells addressed by slot.
        return !computeExteriorProxyCollisionShape(
                level, doorPos, facing, type, grid, perp, depth, y, BlockPos.ZERO).isEmpty();
    }

    /**
     * {@code true} when the diagonal footprint cell at {@code cellOffset} carries collision.
     */
    public static boolean exteriorDiagonalFootprintCarriesCollision(BlockGetter level,
                                                                    BlockPos doorPos,
                                                                    Direction facing,
                                                                    ResourceLocation type,
                                                                    TardisExteriorGridOffset.Offset grid,
                                                                    BlockPos cellOffset) {
        // The slot offsets are zero here and the cell offset selects the diagonal cell, mirroring
        // the straight-slot query above.
        return !computeExteriorProxyCollisionShape(
                level, doorPos, facing, type, grid, 0, 0, 0, cellOffset).isEmpty();
    }

    /** Upkeep lift — frozen render lift on an exterior, rest lift otherwise. */
    private static double proxyUpkeepLift(BlockGetter level, BlockPos doorPos,
                                          Direction facing, boolean diagonal, ResourceLocation type,
                                          TardisExteriorGridOffset.Offset grid) {
        // Unlike doorRestLift, this uses the six-argument restLift with the facing, diagonal flag,
        // type and grid supplied by the caller.
        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
            return ext.frozenRenderLift();
        }
        return TardisExteriorShapes.restLift(level, doorPos, facing, diagonal, type, grid);
    }

    // ---------------------------------------------------------------
    //  Lifecycle API
    // ---------------------------------------------------------------

    /** Removes the owning door and all its other proxies after a proxy was removed. */
    private static void tearDownStack(Level level, BlockPos proxyPos, Direction facing,
                                      int perpOffset, int depthOffset, int yOffset, boolean footprint) {
        // Only the owner cell is inspected. If it no longer holds an exterior or interior door
        // block, nothing else is removed.
        BlockPos doorPos = doorPosFor(proxyPos, facing, perpOffset, depthOffset, yOffset, footprint);
        BlockState doorState = level.getBlockState(doorPos);
        if (!(doorState.getBlock() instanceof TardisExteriorBlock)
                && !(doorState.getBlock() instanceof TardisInteriorDoorBlock)) {
            return;
        }
        boolean diagonal = doorState.getBlock() instanceof TardisExteriorBlock
                && doorState.hasProperty(TardisExteriorBlock.DIAGONAL)
                && doorState.getValue(TardisExteriorBlock.DIAGONAL);
        // Siblings go first with teardown suppressed, skipping the proxy already being removed.
        // The door is removed last.
        clearSiblingProxies(level, doorPos, facing, diagonal, proxyPos);
        level.removeBlock(doorPos, false);
    }

    /**
     * Removes every proxy owned by the door at {@code doorPos}, with teardown suppressed.
     */
    public static void clearSiblingProxies(Level level, BlockPos doorPos, Direction facing) {
        // Straight-door form with no excluded cell.
        clearSiblingProxies(level, doorPos, facing, false, null);
    }

    public static void clearSiblingProxies(Level level, BlockPos doorPos, Direction facing,
                                          boolean diagonal) {
        clearSiblingProxies(level, doorPos, facing, diagonal, null);
    }

    private static void clearSiblingProxies(Level level, BlockPos doorPos, Direction facing,
                                          boolean diagonal, BlockPos except) {
        // Every removeBlock below fires onRemove on a proxy. Suppression stops each of those calls
        // from starting another tearDownStack.
        withTeardownSuppressed(() ->
                clearSiblingProxiesUnsafe(level, doorPos, facing, diagonal, except));
    }

    /**
     * Callers must already hold teardown suppression; clearAllProxies calls this directly inside
     * its own suppressed block. removeBlock writes back the cell's fluid as a block, so a
     * waterlogged proxy turns back into water.
     */
    private static void clearSiblingProxiesUnsafe(Level level, BlockPos doorPos, Direction facing,
                                          boolean diagonal, BlockPos except) {
        if (diagonal) {
            // The diagonal cell list is taken across any grid offset. The owner check leaves
            // proxies of a neighbouring door untouched.
            ResourceLocation type = level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext
                    ? ext.exteriorType()
                    : TardisExteriorShapes.DEFAULT_TYPE;
            for (BlockPos cell : TardisExteriorShapes.diagonalOccupiedCellsAnyGrid(type, facing, doorPos)) {
                if (cell.equals(except)) {
                    continue;
                }
                BlockState proxyState = level.getBlockState(cell);
                if (proxyState.getBlock() instanceof TardisDoorProxyBlock
                        && ownerDoorPos(cell, proxyState).equals(doorPos)) {
                    level.removeBlock(cell, false);
                }
            }
            return;
        }
        // Straight doors scan the full cube of perp -3..3, depth -3..3 and y 0..7: 7 by 7 by 8
        // makes 392 cells, minus the door cell itself.
        for (int perp = -3; perp <= 3; perp++) {
            for (int depth = -3; depth <= 3; depth++) {
                for (int y = 0; y <= 7; y++) {
                    if (perp == 0 && depth == 0 && y == 0) {
                        continue;
                    }
                    BlockPos proxyPos = proxyPosFor(doorPos, facing, perp, depth, y);
                    if (proxyPos.equals(except)) {
                        continue;
                    }
                    // Only proxies that decode back to this door are removed; other blocks, and
                    // proxies of adjacent doors, stay.
                    BlockState proxyState = level.getBlockState(proxyPos);
                    if (proxyState.getBlock() instanceof TardisDoorProxyBlock
                            && ownerDoorPos(proxyPos, proxyState).equals(doorPos)) {
                        level.removeBlock(proxyPos, false);
                    }
                }
            }
        }
    }

    /**
     * Places a proxy into every cell of the door at {@code doorPos} that carries collision.
     *
     * <p>Replacement rules:</p>
     * <ul>
     *   <li>Replaceable cells without collision (or holding fluid) → replaced with the matching proxy.</li>
     *   <li>Solid blocks and snow layers → skipped.</li>
     * </ul>
     *
     * <p>Owned proxies in cells that no longer carry collision are removed, and the
     * collision cells are stored on the door block entity.</p>
     */
    public static void placeProxies(Level level, BlockPos doorPos, Direction facing, ResourceLocation type) {
        placeProxies(level, doorPos, facing, false, type);
    }

    /**
     * Interior doors and other non-exterior owners use a zero grid offset.
     */
    public static void placeProxies(Level level, BlockPos doorPos, Direction facing,
                                    boolean diagonal, ResourceLocation type) {
        BlockState doorState = level.getBlockState(doorPos);
        TardisExteriorGridOffset.Offset grid =
                doorState.getBlock() instanceof TardisExteriorBlock
                        ? TardisExteriorBlock.gridOffset(doorState) : TardisExteriorGridOffset.Offset.ZERO;

        // The lift is computed once and reused for every collision test in this pass.
        double lift = proxyUpkeepLift(level, doorPos, facing, diagonal, type, grid);
        List<BlockPos> collisionCells = new ArrayList<>();
        if (diagonal) {
            // Diagonal shells test each occupied cell by its world offset and place footprint
            // proxies, which store absolute deltas.
            for (BlockPos cell : TardisExteriorShapes.diagonalOccupiedCells(type, facing, doorPos, grid, true)) {
                BlockPos offset = cell.subtract(doorPos);
                if (!TardisExteriorShapes.diagonalFootprintCellCarriesCollision(
                        level, doorPos, facing, type, grid, offset, lift)) {
                    continue;
                }
                // The cell is recorded before placement is tried, so a cell blocked by solid
                // terrain is still stored as a collision cell.
                collisionCells.add(cell);
                placeFootprintIfReplaceable(level, doorPos, facing, cell);
            }
            clearStaleNonCollisionProxies(level, doorPos, facing, true, type, grid, lift);
            storeCollisionProxyCells(level, doorPos, collisionCells);
            return;
        }
        // Straight doors walk the slots their type requires and place relative proxies wherever a
        // slot carries collision.
        for (TardisExteriorShapes.SlotKey slot : TardisExteriorShapes.requiredSlots(type)) {
            if (!TardisExteriorShapes.proxySlotCarriesCollision(level, doorPos, facing, type, slot, grid, lift)) {
                continue;
            }
            BlockPos proxyPos = proxyPosFor(doorPos, facing, slot.perpOffset(), slot.depthOffset(), slot.yOffset());
            collisionCells.add(proxyPos);
            placeIfReplaceable(level, proxyPos, facing, slot);
        }
        clearStaleNonCollisionProxies(level, doorPos, facing, false, type, grid, lift);
        storeCollisionProxyCells(level, doorPos, collisionCells);
    }

    /** Removes owned proxies in cells that no longer carry collision. */
    private static void clearStaleNonCollisionProxies(Level level, BlockPos doorPos, Direction facing,
                                                      boolean diagonal, ResourceLocation type,
                                                      TardisExteriorGridOffset.Offset grid, double lift) {
        // Writing air fires onRemove, so the whole sweep runs suppressed. Only proxies that this
        // door owns and that lie in the scanned cells are touched.
        withTeardownSuppressed(() -> {
            if (diagonal) {
                for (BlockPos cell
                        : TardisExteriorShapes.diagonalOccupiedCells(type, facing, doorPos, grid, true)) {
                    BlockPos offset = cell.subtract(doorPos);
                    BlockState existing = level.getBlockState(cell);
                    if (!(existing.getBlock() instanceof TardisDoorProxyBlock)
                            || !ownerDoorPos(cell, existing).equals(doorPos)) {
                        continue;
                    }
                    if (TardisExteriorShapes.diagonalFootprintCellCarriesCollision(
                            level, doorPos, facing, type, grid, offset, lift)) {
                        continue;
                    }
                    // proxyWriteFlags makes this write clients-only inside a rebuild and a full
                    // update otherwise.
                    level.setBlock(cell, Blocks.AIR.defaultBlockState(), proxyWriteFlags());
                }
                return;
            }

            for (TardisExteriorShapes.SlotKey slot : TardisExteriorShapes.requiredSlots(type)) {
                BlockPos proxyPos = proxyPosFor(doorPos, facing, slot.perpOffset(), slot.depthOffset(),
                        slot.yOffset());
                BlockState existing = level.getBlockState(proxyPos);
                if (!(existing.getBlock() instanceof TardisDoorProxyBlock)
                        || !ownerDoorPos(proxyPos, existing).equals(doorPos)) {
                    continue;
                }
                if (TardisExteriorShapes.proxySlotCarriesCollision(level, doorPos, facing, type, slot, grid, lift)) {
                    continue;
                }
                level.setBlock(proxyPos, Blocks.AIR.defaultBlockState(), proxyWriteFlags());
            }
        });
    }

    /**
     * Clears the cells of the controller column (perp 0, depth 0) of every required slot
     * before a fresh door is placed.
     */
    public static void clearSlotsForFreshDoor(Level level, BlockPos doorPos, Direction facing,
                                              ResourceLocation type) {
        // Whatever block is in these cells is replaced with air, not only proxies.
        withTeardownSuppressed(() -> {
            for (TardisExteriorShapes.SlotKey slot : TardisExteriorShapes.requiredSlots(type)) {
                // Only slots on the controller column pass. Example: slot (0, 0, 2) is cleared,
                // while slot (1, 0, 2) is kept.
                if (slot.perpOffset() != 0 || slot.depthOffset() != 0) {
                    continue;
                }
                BlockPos proxyPos = proxyPosFor(doorPos, facing, slot.perpOffset(),
                        slot.depthOffset(), slot.yOffset());
                level.setBlock(proxyPos, Blocks.AIR.defaultBlockState(), proxyWriteFlags());
            }
        });
    }

    /**
     * Removes every proxy belonging to {@code doorPos}.
     */
    public static void clearAllProxies(Level level, BlockPos doorPos, Direction facing) {
        // Straight-door form.
        clearAllProxies(level, doorPos, facing, false);
    }

    public static void clearAllProxies(Level level, BlockPos doorPos, Direction facing, boolean diagonal) {
        // Diagonal shells reuse the sibling sweep with nothing excluded. That sweep removes with
        // removeBlock and its fixed flags, so it does not follow the batch flag.
        if (diagonal) {
            withTeardownSuppressed(() ->
                    clearSiblingProxiesUnsafe(level, doorPos, facing, true, null));
            return;
        }
        // Straight doors sweep the same cube as clearSiblingProxiesUnsafe but write plain air with
        // proxyWriteFlags, so any fluid held by a proxy is dropped with it.
        withTeardownSuppressed(() -> {
            for (int perp = -3; perp <= 3; perp++) {
                for (int depth = -3; depth <= 3; depth++) {
                    for (int y = 0; y <= 7; y++) {
                        if (perp == 0 && depth == 0 && y == 0) continue;
                        BlockPos proxyPos = proxyPosFor(doorPos, facing, perp, depth, y);
                        BlockState proxyState = level.getBlockState(proxyPos);
                        if (proxyState.getBlock() instanceof TardisDoorProxyBlock
                                && ownerDoorPos(proxyPos, proxyState).equals(doorPos)) {
                            level.setBlock(proxyPos, Blocks.AIR.defaultBlockState(),
                                    proxyWriteFlags());
                        }
                    }
                }
            }
        });
    }

    /**
     * Full rebuild: removes the cached collision proxies and every other owned proxy, places
     * the stack again with batched writes, then sends block updates on the server.
     */
    public static void rebuildProxies(Level level, BlockPos doorPos, Direction facing,
                                      ResourceLocation type) {
        rebuildProxies(level, doorPos, facing, false, type);
    }

    public static void rebuildProxies(Level level, BlockPos doorPos, Direction facing,
                                      boolean diagonal, ResourceLocation type) {
        // Everything inside runs with clients-only writes. Proxies at the cached cells go first,
        // then the sweep, then a fresh placement that stores a new cache.
        withBatchProxyWrites(() -> {
            List<BlockPos> stale = collisionProxyCellsFrom(level, doorPos);
            if (!stale.isEmpty()) {
                clearProxiesAt(level, doorPos, stale);
            }
            clearAllProxies(level, doorPos, facing, diagonal);
            placeProxies(level, doorPos, facing, diagonal, type);
        });

        // Updates are sent only on a server level: the door first, then the proxy cells named by
        // the new cache or by the slot layout.
        if (level instanceof ServerLevel server) {
            BlockState doorState = server.getBlockState(doorPos);
            server.sendBlockUpdated(doorPos, doorState, doorState, 3);
            if (server.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
                // The cache read here is the list that placeProxies just stored.
                pushShellCollisionUpdates(server, doorPos, facing, diagonal, type, ext.collisionProxyCells());
            } else if (server.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity intr) {
                pushShellCollisionUpdates(server, doorPos, facing, diagonal, type, intr.collisionProxyCells());
            }
        }
    }

    /**
     * Server block updates for the door and every proxy cell that can belong to it.
     *
     * <p>Batched proxy writes skip neighbour updates, so the door cell is updated as well.
     */
    public static void pushShellCollisionUpdates(ServerLevel server, BlockPos doorPos,
                                                 Direction facing, boolean diagonal,
                                                 ResourceLocation type,
                                                 List<BlockPos> cachedCells) {
        // A set merges the cached cells with the layout cells, so each position is updated once. A
        // null cache is allowed.
        HashSet<BlockPos> cells = new HashSet<>();
        if (cachedCells != null) {
            cells.addAll(cachedCells);
        }
        BlockState doorState = server.getBlockState(doorPos);
        TardisExteriorGridOffset.Offset grid =
                doorState.getBlock() instanceof TardisExteriorBlock
                        ? TardisExteriorBlock.gridOffset(doorState) : TardisExteriorGridOffset.Offset.ZERO;
        if (diagonal) {
            for (BlockPos cell : TardisExteriorShapes.diagonalOccupiedCells(type, facing, doorPos, grid, true)) {
                cells.add(cell);
            }
        } else {
            for (TardisExteriorShapes.SlotKey slot : TardisExteriorShapes.requiredSlots(type)) {
                cells.add(proxyPosFor(doorPos, facing, slot.perpOffset(), slot.depthOffset(), slot.yOffset()));
            }
        }
        // The door is always included. Other cells are updated only while they still hold a proxy,
        // so cells cleared to air are skipped.
        cells.add(doorPos);
        for (BlockPos cell : cells) {
            BlockState state = server.getBlockState(cell);
            if (!cell.equals(doorPos) && !(state.getBlock() instanceof TardisDoorProxyBlock)) {
                continue;
            }
            server.sendBlockUpdated(cell, state, state, 3);
        }
    }

    /**
     * Lighter-weight upkeep: places only missing proxies (from the cached cells when given),
     * removes stale ones and stores the active collision cells.
     */
    public static void tryPlaceMissingProxies(Level level, BlockPos doorPos, Direction facing,
                                              ResourceLocation type) {
        // An empty cache list selects the full slot scan.
        tryPlaceMissingProxies(level, doorPos, facing, false, type, List.of());
    }

    public static void tryPlaceMissingProxies(Level level, BlockPos doorPos, Direction facing,
                                              boolean diagonal, ResourceLocation type) {
        tryPlaceMissingProxies(level, doorPos, facing, diagonal, type, List.of());
    }

    public static void tryPlaceMissingProxies(Level level, BlockPos doorPos, Direction facing,
                                              boolean diagonal, ResourceLocation type,
                                              List<BlockPos> cachedCollisionCells) {
        BlockState doorState = level.getBlockState(doorPos);
        TardisExteriorGridOffset.Offset grid =
                doorState.getBlock() instanceof TardisExteriorBlock
                        ? TardisExteriorBlock.gridOffset(doorState) : TardisExteriorGridOffset.Offset.ZERO;
        double lift = proxyUpkeepLift(level, doorPos, facing, diagonal, type, grid);

        // A non-empty cache limits placement to the cached cells without re-testing collision. An
        // empty one scans every slot or diagonal cell. Either way stale proxies are cleared
        // afterwards and the stored list is rebuilt from the proxies actually present.
        if (!cachedCollisionCells.isEmpty()) {
            tryPlaceMissingProxiesCached(level, doorPos, facing, diagonal, type, grid, lift, cachedCollisionCells);
        } else {
            tryPlaceMissingProxiesUncached(level, doorPos, facing, diagonal, type, grid, lift);
        }
        clearStaleNonCollisionProxies(level, doorPos, facing, diagonal, type, grid, lift);
        storeCollisionProxyCells(level, doorPos,
                collectActiveProxyCells(level, doorPos, facing, diagonal, type, grid, lift));
    }

    /** Owned proxies currently present in cells that carry collision. */
    private static List<BlockPos> collectActiveProxyCells(Level level, BlockPos doorPos,
                                                          Direction facing, boolean diagonal,
                                                          ResourceLocation type,
                                                          TardisExteriorGridOffset.Offset grid,
                                                          double lift) {
        // Unlike placeProxies, only cells that hold an owned proxy and still carry collision are
        // listed, so cells blocked by terrain drop out of the cache here.
        List<BlockPos> collisionCells = new ArrayList<>();
        if (diagonal) {
            for (BlockPos cell : TardisExteriorShapes.diagonalOccupiedCells(type, facing, doorPos, grid, true)) {
                BlockPos offset = cell.subtract(doorPos);
                BlockState existing = level.getBlockState(cell);
                if (!(existing.getBlock() instanceof TardisDoorProxyBlock)
                        || !ownerDoorPos(cell, existing).equals(doorPos)) {
                    continue;
                }
                if (!TardisExteriorShapes.diagonalFootprintCellCarriesCollision(
                        level, doorPos, facing, type, grid, offset, lift)) {
                    continue;
                }
                collisionCells.add(cell);
            }
            return collisionCells;
        }
        for (TardisExteriorShapes.SlotKey slot : TardisExteriorShapes.requiredSlots(type)) {
            BlockPos proxyPos = proxyPosFor(doorPos, facing, slot.perpOffset(), slot.depthOffset(), slot.yOffset());
            BlockState existing = level.getBlockState(proxyPos);
            if (!(existing.getBlock() instanceof TardisDoorProxyBlock)
                    || !ownerDoorPos(proxyPos, existing).equals(doorPos)) {
                continue;
            }
            if (!TardisExteriorShapes.proxySlotCarriesCollision(level, doorPos, facing, type, slot, grid, lift)) {
                continue;
            }
            collisionCells.add(proxyPos);
        }
        return collisionCells;
    }

    private static void tryPlaceMissingProxiesCached(Level level, BlockPos doorPos, Direction facing,
                                                     boolean diagonal, ResourceLocation type,
                                                     TardisExteriorGridOffset.Offset grid, double lift,
                                                     List<BlockPos> cachedCollisionCells) {
        if (diagonal) {
            // Owned proxies already in place are skipped. Other cached cells get a footprint proxy
            // if the terrain there allows it.
            for (BlockPos cell : cachedCollisionCells) {
                BlockState existing = level.getBlockState(cell);
                if (existing.getBlock() instanceof TardisDoorProxyBlock
                        && ownerDoorPos(cell, existing).equals(doorPos)) {
                    continue;
                }
                placeFootprintIfReplaceable(level, doorPos, facing, cell);
            }
            return;
        }
        for (BlockPos proxyPos : cachedCollisionCells) {
            BlockState existing = level.getBlockState(proxyPos);
            if (existing.getBlock() instanceof TardisDoorProxyBlock
                    && ownerDoorPos(proxyPos, existing).equals(doorPos)) {
                continue;
            }
            // The slot is recovered from the cached position. Positions outside the slot limits
            // give null and are skipped.
            TardisExteriorShapes.SlotKey slot = slotKeyFor(doorPos, facing, proxyPos);
            if (slot == null) {
                continue;
            }
            placeIfReplaceable(level, proxyPos, facing, slot);
        }
    }

    private static void tryPlaceMissingProxiesUncached(Level level, BlockPos doorPos, Direction facing,
                                                       boolean diagonal, ResourceLocation type,
                                                       TardisExteriorGridOffset.Offset grid, double lift) {
        if (diagonal) {
            for (BlockPos cell : TardisExteriorShapes.diagonalOccupiedCells(type, facing, doorPos, grid, true)) {
                BlockPos offset = cell.subtract(doorPos);
                BlockState existing = level.getBlockState(cell);
                // Present owned proxies are skipped before the collision test, so this pass only
                // adds proxies.
                if (existing.getBlock() instanceof TardisDoorProxyBlock
                        && ownerDoorPos(cell, existing).equals(doorPos)) {
                    continue;
                }
                if (!TardisExteriorShapes.diagonalFootprintCellCarriesCollision(
                        level, doorPos, facing, type, grid, offset, lift)) {
                    continue;
                }
                placeFootprintIfReplaceable(level, doorPos, facing, cell);
            }
            return;
        }
        for (TardisExteriorShapes.SlotKey slot : TardisExteriorShapes.requiredSlots(type)) {
            BlockPos proxyPos = proxyPosFor(doorPos, facing, slot.perpOffset(), slot.depthOffset(), slot.yOffset());
            BlockState existing = level.getBlockState(proxyPos);
            if (existing.getBlock() instanceof TardisDoorProxyBlock
                    && ownerDoorPos(proxyPos, existing).equals(doorPos)) {
                continue;
            }
            if (!TardisExteriorShapes.proxySlotCarriesCollision(level, doorPos, facing, type, slot, grid, lift)) {
                continue;
            }
            placeIfReplaceable(level, proxyPos, facing, slot);
        }
    }

    private static void placeFootprintIfReplaceable(Level level, BlockPos doorPos, Direction facing,
                                                    BlockPos cell) {
        BlockState existing = level.getBlockState(cell);
        // canBeReplaced without a context is true for cells such as air, short grass or fluid;
        // anything else is left as it is.
        if (!existing.canBeReplaced()) {
            return;
        }
        // Dry cells are skipped when they hold snow layers or have any collision. A cell holding
        // fluid skips both of those checks and is taken.
        if (existing.getFluidState().isEmpty()) {
            if (existing.getBlock() instanceof SnowLayerBlock) {
                return;
            }
            if (!existing.getCollisionShape(level, cell).isEmpty()) {
                return;
            }
        }
        // Example: a cell at door + (2, 1, -1) gives dx 2, dy 1, dz -1.
        int dx = cell.getX() - doorPos.getX();
        int dy = cell.getY() - doorPos.getY();
        int dz = cell.getZ() - doorPos.getZ();
        // dy must fit the Y_OFFSET range 0..7. Cells more than 4 blocks away horizontally, or more
        // than 3 to the negative side (PERP_INDEX and DEPTH_INDEX hold offset + 3), are not placed.
        if (dx < -3 || dx > 4 || dz < -3 || dz > 4 || dy < 0 || dy > 7) {
            return;
        }
        // The proxy takes over the cell's fluid: water sets WATERLOGGED, lava sets LAVALOGGED, and
        // anything else sets neither.
        var fluid = existing.getFluidState();
        BlockState newState = stateForFootprint(facing, dx, dy, dz)
                .setValue(WATERLOGGED, fluid.is(FluidTags.WATER))
                .setValue(LAVALOGGED,  fluid.is(FluidTags.LAVA));
        level.setBlock(cell, newState, proxyWriteFlags());
    }

    /** Returns true when {@code level} had replaceable terrain at the slot. */
    private static boolean placeIfReplaceable(Level level, BlockPos proxyPos, Direction facing,
                                               TardisExteriorShapes.SlotKey slot) {
        BlockState existing = level.getBlockState(proxyPos);
        // Same replaceability rules as placeFootprintIfReplaceable, but without a range check. The
        // slot offsets must already fit the property ranges, or stateFor throws.
        if (!existing.canBeReplaced()) {
            return false;
        }
        // Without fluid, skip snow layers and cells that already have collision.
        if (existing.getFluidState().isEmpty()
                && (existing.getBlock() instanceof SnowLayerBlock
                || !existing.getCollisionShape(level, proxyPos).isEmpty())) {
            return false;
        }
        var fluid = existing.getFluidState();
        BlockState newState = stateFor(facing, slot.perpOffset(), slot.depthOffset(), slot.yOffset())
                .setValue(WATERLOGGED, fluid.is(FluidTags.WATER))
                .setValue(LAVALOGGED,  fluid.is(FluidTags.LAVA));
        // true is returned only after the proxy was written.
        level.setBlock(proxyPos, newState, proxyWriteFlags());
        return true;
    }

    /**
     * Inverse of {@link #proxyPosFor}: recover the source door BlockPos from a
     * proxy position.
     */
    private static BlockPos doorPosFor(BlockPos proxyPos, Direction facing,
                                        int perpOffset, int depthOffset, int yOffset) {
        // Relative mapping only, for callers that have no footprint flag.
        return doorPosFor(proxyPos, facing, perpOffset, depthOffset, yOffset, false);
    }

    /**
     * Footprint proxy offsets are absolute deltas from the door, so they are undone by the
     * opposite translation on all three axes. Other stacks use the facing-relative inverse.
     */
    private static BlockPos doorPosFor(BlockPos proxyPos, Direction facing,
                                        int perpOffset, int depthOffset, int yOffset,
                                        boolean footprint) {
        if (footprint) {
            // Example: a footprint proxy at (12, 66, 8) with perp 2, y 2 and depth -1 maps back to
            // a door at (10, 64, 9).
            return proxyPos.offset(-perpOffset, -yOffset, -depthOffset);
        }
        // Example with facing NORTH, so axis b is EAST: a proxy at (1, 65, -2) with perp 1, depth
        // 2, y 1 goes down to (1, 64, -2), then west to (0, 64, -2), then south to the door at (0,
        // 64, 0).
        Direction sideA = facing.getClockWise();
        return proxyPos.below(yOffset)
                .relative(sideA, -perpOffset)
                .relative(facing, -depthOffset);
    }

    private static ResourceLocation doorGeoTypeFor(BlockGetter level, BlockPos doorPos) {
        // The exterior type is checked first, the interior geo variant second, and DEFAULT_TYPE is
        // used when no door block entity is loaded.
        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
            return ext.exteriorType();
        }
        if (level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity intr) {
            return intr.geoVariant();
        }
        return TardisExteriorShapes.DEFAULT_TYPE;
    }

    /**
     * Core mapping: proxy pos = doorPos + perpVec * perpOffset + depthVec * depthOffset
     * + yAxis * yOffset, with the canonical (facing, perp, depth) basis defined
     * in the class javadoc.
     */
    private static BlockPos proxyPosFor(BlockPos doorPos, Direction facing,
                                         int perpOffset, int depthOffset, int yOffset) {
        Direction sideA = facing.getClockWise();
        // Example: a door at (0, 64, 0) facing NORTH with perp 1, depth 2, y 1 gives (1, 65, -2),
        // which is the inverse of the doorPosFor example.
        return doorPos.above(yOffset)
                .relative(sideA, perpOffset)
                .relative(facing, depthOffset);
    }

    /** Inverse slot map for a cached proxy position; {@code null} outside the slot limits. */
    @Nullable
    private static TardisExteriorShapes.SlotKey slotKeyFor(BlockPos doorPos, Direction facing,
                                                           BlockPos proxyPos) {
        BlockPos delta = proxyPos.subtract(doorPos);
        int y = delta.getY();
        // A y outside 0..7 cannot be stored in Y_OFFSET, so no slot exists for it.
        if (y < 0 || y > 7) {
            return null;
        }
        Direction sideA = facing.getClockWise();
        // Dot products with the unit steps recover the axes. Example: facing NORTH, axis b EAST,
        // delta (1, 1, -2): perp = 1 times 1 plus -2 times 0 = 1, depth = 1 times 0 plus -2 times
        // -1 = 2, y = 1.
        int perp = delta.getX() * sideA.getStepX() + delta.getZ() * sideA.getStepZ();
        int depth = delta.getX() * facing.getStepX() + delta.getZ() * facing.getStepZ();
        TardisExteriorShapes.SlotKey slot =
                new TardisExteriorShapes.SlotKey(perp, depth, y);
        if (!slot.inLimits()) {
            return null;
        }
        return slot;
    }

    /** Persists {@code cells} on the door BE (empty clears). Call after place/clear. */
    private static void storeCollisionProxyCells(Level level, BlockPos doorPos, List<BlockPos> cells) {
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the block entity. An owner without a door block entity stores nothing.
        List<BlockPos> stored = cells.isEmpty() ? List.of() : List.copyOf(cells);
        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
            ext.setCollisionProxyCells(stored);
        } else if (level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity intr) {
            intr.setCollisionProxyCells(stored);
        }
    }

    private static List<BlockPos> collisionProxyCellsFrom(Level level, BlockPos doorPos) {
        // Returns the owner's stored list as it is, or an empty list when no door block entity is
        // loaded.
        if (level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity ext) {
            return ext.collisionProxyCells();
        }
        if (level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity intr) {
            return intr.collisionProxyCells();
        }
        return List.of();
    }

    /**
     * Removes the proxies in {@code cells} that still belong to {@code doorPos}.
     */
    private static void clearProxiesAt(Level level, BlockPos doorPos, List<BlockPos> cells) {
        // Cached cells may hold anything by now, so only proxies that still decode to this door
        // are cleared.
        withTeardownSuppressed(() -> {
            for (BlockPos proxyPos : cells) {
                BlockState proxyState = level.getBlockState(proxyPos);
                if (proxyState.getBlock() instanceof TardisDoorProxyBlock
                        && ownerDoorPos(proxyPos, proxyState).equals(doorPos)) {
                    level.setBlock(proxyPos, Blocks.AIR.defaultBlockState(), proxyWriteFlags());
                }
            }
        });
    }

    private static void withTeardownSuppressed(Runnable action) {
        // The previous value is restored rather than cleared, so nested sections, such as
        // clearAllProxies inside rebuildProxies, stay suppressed until the outermost one ends.
        // finally restores it even when the action throws. The flag is per thread, so one thread's
        // bulk clear leaves removals on other threads alone.
        boolean had = SUPPRESS_TEARDOWN.get();
        SUPPRESS_TEARDOWN.set(Boolean.TRUE);
        try {
            action.run();
        } finally {
            SUPPRESS_TEARDOWN.set(had);
        }
    }

    private static void withBatchProxyWrites(Runnable action) {
        // Same restore pattern as withTeardownSuppressed, so placeProxies called inside
        // rebuildProxies stays batched throughout.
        boolean had = BATCH_PROXY_WRITES.get();
        BATCH_PROXY_WRITES.set(Boolean.TRUE);
        try {
            action.run();
        } finally {
            BATCH_PROXY_WRITES.set(had);
        }
    }

    /** No neighbour updates while batching; caller pushes one block update per changed cell. */
    private static int proxyWriteFlags() {
        // UPDATE_CLIENTS still sends each change to clients but skips neighbour updates;
        // UPDATE_ALL does both.
        return BATCH_PROXY_WRITES.get()
                ? Block.UPDATE_CLIENTS
                : Block.UPDATE_ALL;
    }
}
