/*
 * Defines the block for one cell of a TARDIS exterior shell and keeps its state properties:
 * facing, diagonal flag, the two door leaves, fluid logging, a lamp fallback and a two-axis grid
 * offset. Outline, collision and door hit tests combine the state, the block entity's exterior
 * type and its lift, and the grid offset, then pass them to the shape helpers. Right-clicks and
 * the server-side crosshair scan both resolve a door hit and then hand the toggle to the block
 * entity, or to the porch-doorway path for vestibules. Placement resolves an anchor and offset
 * before the state is built. Removal must clear light, the block entity and sibling door proxies
 * before the superclass drops the block entity.
 */
package com.garnelia.gallifreyslegacy.block;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.TardisStartupPhase;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.portal.TardisVestibuleDoorway;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The TARDIS exterior shell block. Shape, collision and door interaction depend on the exterior
 * type, facing, diagonal flag and grid offset. Right-click on a door panel toggles the doors.
 */
public class TardisExteriorBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {

    /**
     * Rebuilds the block from its Properties alone, so no per-instance configuration beyond
     * Properties survives a codec round trip.
     */
    public static final MapCodec<TardisExteriorBlock> CODEC = simpleCodec(TardisExteriorBlock::new);

    /** Horizontal facing of the shell. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Set together with FACING from one rotation segment at placement; when true, outline and door
     * hits take separate diagonal code paths.
     */
    public static final BooleanProperty DIAGONAL = BooleanProperty.create("diagonal");
    /**
     * Leaf open flags named by bone; which visual side a bone maps to is resolved through
     * DOOR_LAYOUT when swing state is queried.
     */
    public static final BooleanProperty OPEN_LEFT = BooleanProperty.create("open_left");
    public static final BooleanProperty OPEN_RIGHT = BooleanProperty.create("open_right");
    /** Fallback light source when neither the block entity nor the aux light manager supplies light. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** True if this cell is waterlogged. */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /** True if this cell sits in lava. */
    public static final BooleanProperty LAVALOGGED = BooleanProperty.create("lavalogged");
    /** Horizontal grid offset steps from the anchor, read by {@link #gridOffset}. */
    public static final IntegerProperty PERP_HALF = IntegerProperty.create("perp_half", 0, 6);
    /**
     * Same 0..6 range as PERP_HALF; both default to 1, which is the step used whenever placement
     * does not set one.
     */
    public static final IntegerProperty DEPTH_HALF = IntegerProperty.create("depth_half", 0, 6);
    /** Light level while POWERED and nothing else supplies light. */
    public static final int LAMP_LIGHT = 12;
    /**
     * One layout shared by the swing checks and the porch toggle, so both map bone names to visual
     * sides the same way.
     */
    public static final TardisDoorPicker.Layout DOOR_LAYOUT = TardisDoorPicker.Layout.NAMES_MATCH_VISUAL;

    /**
     * Every property added in createBlockStateDefinition is given an explicit default here, so the
     * default state does not depend on the order in which the state definition enumerates values.
     */
    public TardisExteriorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(DIAGONAL, false)
                .setValue(OPEN_LEFT, false)
                .setValue(OPEN_RIGHT, false)
                .setValue(POWERED, false)
                .setValue(WATERLOGGED, false)
                .setValue(LAVALOGGED, false)
                .setValue(PERP_HALF, 1)
                .setValue(DEPTH_HALF, 1));
    }

    /** Horizontal grid offset for this shell cell. */
    public static TardisExteriorGridOffset.Offset gridOffset(BlockState state) {
        // Reads PERP_HALF and DEPTH_HALF together; every shape, hit test and lift lookup in this
        // class shifts geometry by this offset.
        return TardisExteriorGridOffset.fromState(state, PERP_HALF, DEPTH_HALF);
    }

    /** True if either door leaf is open. */
    public static boolean anyDoorOpen(BlockState state) {
        // The hasProperty guards make this return false for states of other blocks instead of
        // throwing, since getValue rejects unknown properties.
        return (state.hasProperty(OPEN_LEFT) && state.getValue(OPEN_LEFT))
                || (state.hasProperty(OPEN_RIGHT) && state.getValue(OPEN_RIGHT));
    }

    /** Like {@link #anyDoorOpen(BlockState)}, but skips leaves the exterior type does not have. */
    public static boolean anyDoorOpen(BlockState state, ResourceLocation exteriorType) {
        // A leaf the exterior type lacks is ignored even if its flag is set, so a stale OPEN_RIGHT
        // on a single-leaf type does not count as open.
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(exteriorType);
        if (leaves.left() && state.hasProperty(OPEN_LEFT) && state.getValue(OPEN_LEFT)) return true;
        return leaves.right() && state.hasProperty(OPEN_RIGHT) && state.getValue(OPEN_RIGHT);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // Returns the shared codec so serialisation of this block type uses simpleCodec.
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Must list every property that the constructor and placement set; setting an unregistered
        // property would throw.
        builder.add(FACING, DIAGONAL, OPEN_LEFT, OPEN_RIGHT, POWERED, WATERLOGGED, LAVALOGGED, PERP_HALF, DEPTH_HALF);
    }

    /** Light comes from the block entity, the aux light manager, or POWERED as a fallback. */
    @Override
    public boolean hasDynamicLightEmission(BlockState state) {
        // Always true so the engine asks the position-aware getLightEmission below instead of
        // caching one value per state.
        return true;
    }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // Precedence is block entity first, then the aux light manager, then the POWERED flag; a
        // present block entity wins even when it reports 0.
        if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity shell) {
            return shell.blockLight();
        }
        var aux = level.getAuxLightManager(pos);
        if (aux != null) {
            return aux.getLightAt(pos);
        }
        // Only reached with no block entity and no aux manager, e.g. POWERED true gives LAMP_LIGHT
        // (12), otherwise 0.
        return state.hasProperty(POWERED) && state.getValue(POWERED) ? LAMP_LIGHT : 0;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Reuses a pending resolved placement only when its anchor is the clicked cell; otherwise
        // the placement is resolved afresh.
        TardisExteriorGridOffset.ResolvedPlacement resolved = TardisExteriorGridOffset.freshPlacement();
        if (resolved == null || !resolved.anchor().equals(context.getClickedPos())) {
            resolved = resolveFreshPlacement(context);
        }
        if (resolved == null) {
            // A null state cancels the placement, which happens when no clear spot for the shell
            // was found.
            return null;
        }
        FluidState fluid = context.getLevel().getFluidState(context.getClickedPos());
        // Shift the player's yaw by 180° so the shell faces the player.
        float placeYaw = context.getRotation() + 180.0F;
        // The yaw shifted by 180 degrees is reduced to one rotation segment, from which both
        // FACING and DIAGONAL are taken, so the two always agree.
        int seg = TardisRotation.segmentFromYaw(placeYaw);
        Direction facing = TardisRotation.facingOf(seg);
        // The resolved offset, not the aimed one, is stored, since findClearFreshPlacement may
        // move the shell to a clear position.
        TardisExteriorGridOffset.Offset grid = resolved.offset();
        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(DIAGONAL, TardisRotation.diagonalOf(seg))
                .setValue(WATERLOGGED, fluid.is(FluidTags.WATER))
                .setValue(LAVALOGGED, fluid.is(FluidTags.LAVA))
                .setValue(PERP_HALF, grid.perpStep())
                .setValue(DEPTH_HALF, grid.depthStep());
    }

    /** Resolves anchor and grid offset for a fresh placement, reusing the cached result for the same anchor. */
    @Nullable
    public static TardisExteriorGridOffset.ResolvedPlacement resolveFreshPlacement(BlockPlaceContext context) {
        // Same anchor check as in getStateForPlacement, so calling this directly also returns the
        // cached placement for the same clicked cell.
        TardisExteriorGridOffset.ResolvedPlacement cached = TardisExteriorGridOffset.freshPlacement();
        if (cached != null && cached.anchor().equals(context.getClickedPos())) {
            return cached;
        }
        // Recomputes facing and diagonal from yaw the same way getStateForPlacement does, so the
        // probe and the final state use the same orientation.
        float placeYaw = context.getRotation() + 180.0F;
        int seg = TardisRotation.segmentFromYaw(placeYaw);
        Direction facing = TardisRotation.facingOf(seg);
        boolean diagonal = TardisRotation.diagonalOf(seg);
        BlockPos anchor = context.getClickedPos();
        // The offset the player aimed at is only a starting point; findClearFreshPlacement gets it
        // together with the exterior type this player would place.
        TardisExteriorGridOffset.Offset aimed = TardisExteriorGridOffset.autoOffsetForPlacement(context, anchor, facing, diagonal);
        return TardisExteriorShapes.findClearFreshPlacement(
                context.getLevel(),
                anchor,
                facing,
                diagonal,
                TardisData.exteriorTypeForPlacementProbe(context.getPlayer(), context.getLevel()),
                aimed);
    }

    /** Lava takes priority over water. */
    @Override
    protected FluidState getFluidState(BlockState state) {
        // LAVALOGGED is checked first, so a state with both flags set reports a lava source.
        if (state.getValue(LAVALOGGED)) return Fluids.LAVA.getSource(false);
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Scheduling a water tick keeps a waterlogged cell flowing into neighbours, as vanilla
        // waterlogged blocks do.
        if (state.getValue(WATERLOGGED)) {
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        // Only changes below this cell matter for the lift; the instanceof check skips
        // LevelAccessors that are not full Levels.
        if (direction == Direction.DOWN && level instanceof Level world) {
            TardisExteriorBlockEntity.refreshLiftForGroundCell(world, neighborPos);
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No static block model is drawn; the shell is rendered by its block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Outline shape; a full cube while cheap shapes are in use during startup. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // During startup a plain full cube is returned without touching the block entity or the
        // shape helpers.
        if (TardisStartupPhase.useCheapShapes(level, pos)) return Shapes.block();
        Direction facing = state.getValue(FACING);
        TardisExteriorGridOffset.Offset grid = gridOffset(state);
        double lift = liftAt(level, pos, state);
        ResourceLocation type = exteriorTypeAt(level, pos);
        VoxelShape shape;
        // Diagonal shells get a full cube lowered by the lift rather than the type's outline.
        if (state.getValue(DIAGONAL)) {
            shape = Shapes.block();
            if (lift != 0) shape = shape.move(0, -lift, 0);
        } else {
            // Only an open vestibule outlines just its open panels; a closed vestibule and every
            // ordinary shell fall through to the lowered outline.
            if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be
                    && be.isVestibule()
                    && (state.getValue(OPEN_LEFT) || state.getValue(OPEN_RIGHT))) {
                {
                    // Open vestibule: outline only the open door panels.
                    TardisExteriorShapes.PanelStates live = new TardisExteriorShapes.PanelStates(
                            false, false,
                            state.getValue(OPEN_LEFT), state.getValue(OPEN_RIGHT));
                    shape = TardisExteriorShapes.doorPanels(type, facing, live, 0, 0, 0);
                    // Moving an empty shape is skipped; lift 0 also leaves the shape untouched.
                    if (lift != 0 && !shape.isEmpty()) shape = shape.move(0, -lift, 0);
                }
            } else {
                shape = TardisExteriorShapes.outlineLowered(type, facing, false, 0, 0, 0, lift);
            }
        }
        // The grid shift is applied last to every branch, including the diagonal cube.
        return TardisExteriorGridOffset.moveShape(shape, grid, facing, state.getValue(DIAGONAL));
    }

    /**
     * Collision uses the same lowered geometry as {@link #getShape}. Each door bone collides
     * according to its own open state; swinging bones drop out. Open doorways use the proxy
     * collision when available.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // While cheap shapes are in use the shell has no collision at all, even though its outline
        // is a full cube.
        if (TardisStartupPhase.useCheapShapes(level, pos)) return Shapes.empty();
        TardisExteriorBlockEntity be = level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity e ? e : null;
        // The block entity can switch collision off entirely.
        if (be != null && be.suppressesCollision()) return Shapes.empty();
        ResourceLocation type = exteriorTypeAt(level, pos);
        {
            // For vestibules the porch passage collision replaces everything below when the helper
            // returns a shape; a null result falls through to the ordinary shell collision.
            if (be != null && be.isVestibule()) {
                TardisExteriorShapes.PanelStates vestPanels = new TardisExteriorShapes.PanelStates(
                        isBonePanelClosedSolid(state, OPEN_LEFT, be, true),
                        isBonePanelClosedSolid(state, OPEN_RIGHT, be, false),
                        isBonePanelOpenSolid(state, OPEN_LEFT, be, true),
                        isBonePanelOpenSolid(state, OPEN_RIGHT, be, false));
                VoxelShape porch = TardisExteriorShapes.tuckedPassageCollision(
                        type,
                        state.getValue(FACING),
                        state.getValue(DIAGONAL),
                        vestPanels,
                        0, 0, 0,
                        liftAt(level, pos, state),
                        gridOffset(state),
                        true);
                if (porch != null) return porch;
            }
        }
        Direction facing = state.getValue(FACING);
        boolean diagonal = state.getValue(DIAGONAL);
        // Each of the four flags is true only for a leaf the type has, in the named open or closed
        // state, and not mid-swing.
        TardisExteriorShapes.PanelStates panels = new TardisExteriorShapes.PanelStates(
                isBonePanelClosedSolid(state, OPEN_LEFT, be, true),
                isBonePanelClosedSolid(state, OPEN_RIGHT, be, false),
                isBonePanelOpenSolid(state, OPEN_LEFT, be, true),
                isBonePanelOpenSolid(state, OPEN_RIGHT, be, false));
        double lift = liftAt(level, pos, state);
        TardisExteriorGridOffset.Offset grid = gridOffset(state);
        // Without a block entity the proxy path is never tried, so doors fall back to the static
        // panel rule.
        if (be != null && TardisExteriorShapes.isDoorwayPassable(panels, type)) {
            VoxelShape openShell = TardisExteriorShapes.materialisedOpenDoorProxyCollision(
                    type, facing, diagonal, panels, 0, 0, 0, BlockPos.ZERO, lift, grid);
            if (openShell != null) return openShell;
            // When no proxy collision is available the leaves are treated as shut, so an open
            // doorway still collides as a closed shell.
            panels = TardisExteriorShapes.shutPanelStates(type);
        }
        VoxelShape shape = TardisExteriorShapes.collisionLowered(type, facing, diagonal, panels, 0, 0, 0, lift, grid);
        // Diagonal collision is returned as built; only the non-diagonal shape is moved by the
        // grid offset here.
        if (diagonal) return shape;
        return TardisExteriorGridOffset.moveShape(shape, grid, facing, false);
    }

    /**
     * A door bone is solid while it is closed and not mid-swing. Bones the exterior type has no
     * leaf for are never solid.
     */
    public static boolean isBonePanelClosedSolid(BlockState state, BooleanProperty boneOpenProp,
                                                 @Nullable TardisExteriorBlockEntity be, boolean isLeftBone) {
        // Checked first so a missing leaf is never solid regardless of its state flag.
        if (be != null) {
            TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(be.exteriorType());
            if (isLeftBone ? !leaves.left() : !leaves.right()) return false;
        }
        // A state without the property is treated like an open leaf and is not solid.
        if (!state.hasProperty(boneOpenProp) || state.getValue(boneOpenProp)) return false; // open → passable
        if (be == null) return true;                                                       // no BE fallback → static rule
        // Example: left bone, left leaf present, OPEN_LEFT false, and the block entity reports
        // that visual side swinging, so this returns false and the leaf lets entities through
        // while it moves.
        return !be.isPanelSwinging(TardisDoorPicker.visualSideOfBone(isLeftBone, DOOR_LAYOUT)); // mid-swing → passable
    }

    /**
     * An open door bone is solid while it is open and not mid-swing. Bones the exterior type has
     * no leaf for are never solid.
     */
    public static boolean isBonePanelOpenSolid(BlockState state, BooleanProperty boneOpenProp,
                                               @Nullable TardisExteriorBlockEntity be, boolean isLeftBone) {
        if (be != null) {
            TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(be.exteriorType());
            if (isLeftBone ? !leaves.left() : !leaves.right()) return false;
        }
        // Mirror of the closed rule: only a leaf whose flag is true can be solid here.
        if (!state.hasProperty(boneOpenProp) || !state.getValue(boneOpenProp)) return false;
        if (be == null) return true;
        // An open leaf that is still swinging is not solid, so only fully open leaves block
        // movement.
        return !be.isPanelSwinging(TardisDoorPicker.visualSideOfBone(isLeftBone, DOOR_LAYOUT));
    }

    /** Exterior type from the block entity, or the default type if there is none. */
    public static ResourceLocation exteriorTypeAt(BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) {
            // Every shape and hit test in this class takes the exterior type from here, so a cell
            // without its block entity behaves as the default type.
            return be.exteriorType();
        }
        return TardisExteriorShapes.DEFAULT_TYPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each cell gets its own block entity, created from the position and state.
        return new TardisExteriorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is only returned for the exterior block entity type, and the same lambda runs
        // on client and server.
        return type == ModBlockEntities.TARDIS_EXTERIOR.get()
                ? (lvl, pos, st, be) -> ((TardisExteriorBlockEntity) be).tick(lvl, pos, st)
                : null;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Replaced by another block: clear the shell's light and roof lamp.
        if (!state.is(newState.getBlock())) {
            // The same-block check skips this cleanup when only properties change, e.g. a door
            // toggle, so light and lamp survive state updates.
            var aux = level.getAuxLightManager(pos);
            if (aux != null) {
                aux.setLightAt(pos, 0);
            }
            if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity shell) {
                shell.clearRoofLamp();
            }
        }
        // Server side: notify the block entity and remove the sibling door proxies.
        if (!state.is(newState.getBlock()) && !level.isClientSide()) {
            // This runs before super.onRemove, which drops the block entity when the block
            // changes, so the block entity must be used here first.
            if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) {
                be.onRemoved((ServerLevel) level);
            }
            // Proxies are found from this cell's position, facing and diagonal flag, matching how
            // setPlacedBy placed them.
            TardisDoorProxyBlock.clearSiblingProxies(level, pos, state.getValue(FACING), state.getValue(DIAGONAL));
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // Creative removal plays the delete cue.
        if (player.isCreative()) playShellCue(level, pos, "tardis/tardis_delete");
        // Only creative players hear the delete cue; survival breaking goes straight to the
        // default handling.
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    /**
     * Vestibules toggle through the porch doorway. Otherwise only hits on a door panel (or the
     * open doorway) are used; the block entity handles the toggle.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Vestibules never reach the panel checks below; a hit off their panels passes so other
        // handling can take the click.
        if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity ext && ext.isVestibule()) {
            BlockHitResult panel = resolveVestibulePanelHit(state, level, pos, player, hit);
            if (panel == null) return InteractionResult.PASS;
            return useVestibuleDoors(level, ext, player, panel);
        }
        // When the player is aiming through the main doorway portal and not at a panel, the click
        // is left for the portal.
        if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity ext
                && !ext.isVestibule()
                && TardisPortalManager.playerLookTargetsMainExteriorDoorwayPortal(level, player)
                && !isDoorPanelHit(state, level, pos, player, hit)) {
            return InteractionResult.PASS; // looking through the doorway portal, not at a panel
        }
        if (!isDoorPanelHit(state, level, pos, player, hit)) return InteractionResult.PASS;
        // The crosshair-derived hit is preferred over the engine's hit, which may land on a
        // neighbouring face; the raw hit is the fallback.
        BlockHitResult useHit = resolveExteriorDoorUseHit(state, level, pos, player);
        if (useHit == null) useHit = hit;
        if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) {
            return be.onUse(state, level, pos, player, useHit);
        }
        return InteractionResult.PASS;
    }

    /**
     * Hit on the door panels under the player's crosshair, or on the open doorway when a door is
     * open; {@code null} if the player is not looking at a door.
     */
    @Nullable
    public static BlockHitResult resolveExteriorDoorUseHit(BlockState state, BlockGetter level, BlockPos pos,
                                                           Player player) {
        // Uses the full test including the open doorway, so an open shell also accepts looks into
        // its opening.
        if (!isDoorPanelHit(state, level, pos, player, null, true)) return null;
        Direction facing = state.getValue(FACING);
        boolean diagonal = state.getValue(DIAGONAL);
        ResourceLocation type = exteriorTypeAt(level, pos);
        double lift = liftAt(level, pos, state);
        TardisExteriorGridOffset.Offset grid = gridOffset(state);
        if (diagonal) {
            // Diagonal shells: test a point two blocks along the view ray.
            Vec3 loc = player.getEyePosition(1f).add(player.getViewVector(1f).scale(2.0));
            if (TardisExteriorShapes.diagonalHitIsOnDoor(type, facing, pos, lift, grid, loc, player)) {
                return new BlockHitResult(loc, facing.getOpposite(), pos, false);
            }
            return null;
        }
        boolean anyOpen = state.getValue(OPEN_LEFT) || state.getValue(OPEN_RIGHT);
        BlockHitResult panelHit = TardisExteriorShapes.clipDoorPanelsFootprint(
                type, facing, pos, player, lift, grid, false);
        // Panels take precedence over the doorway opening when both could be hit.
        if (panelHit != null) return panelHit;
        if (anyOpen) {
            double doorReach = TardisExteriorShapes.interiorDoorInteractionReach(type, true);
            // The opening is only tested while a leaf is open, with a reach taken from the
            // exterior type.
            return TardisExteriorShapes.clipInteriorDoorwayOpening(type, facing, pos, player, lift, doorReach);
        }
        // Here panelHit is null, so a closed shell whose panels were missed yields no hit.
        return panelHit;
    }

    /**
     * Server-side crosshair toggle: scans nearby blocks for the closest exterior whose door the
     * player is looking at and uses it.
     */
    public static InteractionResult tryUseExteriorDoorFromCrosshair(Level level, Player player) {
        if (level.isClientSide()) return InteractionResult.PASS;
        // Does nothing unless the interior-door rule says the player wants a crosshair toggle, so
        // ordinary clicks are not captured.
        if (!TardisInteriorDoorBlock.playerWantsCrosshairDoorToggle(player)) return InteractionResult.PASS;
        BlockPos origin = player.blockPosition();
        // Scans a cube of 11 by 11 by 11 cells (1331 lookups) centred on the player's block.
        int span = 5;
        TardisExteriorBlockEntity bestBe = null;
        BlockState bestState = null;
        BlockPos bestPos = null;
        BlockHitResult bestHit = null;
        // Keeps the hit nearest the player's eyes; with strict less-than, equal distances keep the
        // first cell found in dy, dx, dz order.
        double bestDist = Double.MAX_VALUE;
        for (int dy = -span; dy <= span; dy++) {
            for (int dx = -span; dx <= span; dx++) {
                for (int dz = -span; dz <= span; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (!(state.getBlock() instanceof TardisExteriorBlock)) continue;
                    if (!(level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be)) continue;
                    // Vestibules use the panel-only resolver, so their open doorway does not count
                    // as a target here.
                    if (be.isVestibule()) {
                        BlockHitResult panel = resolveVestibulePanelHit(state, level, pos, player, null);
                        if (panel == null) continue;
                        double dist = player.getEyePosition(1f).distanceTo(panel.getLocation());
                        if (dist < bestDist) {
                            bestDist = dist;
                            bestBe = be;
                            bestState = state;
                            bestPos = pos;
                            bestHit = panel;
                        }
                        continue;
                    }
                    BlockHitResult useHit = resolveExteriorDoorUseHit(state, level, pos, player);
                    if (useHit == null) continue;
                    double dist = player.getEyePosition(1f).distanceTo(useHit.getLocation());
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestBe = be;
                        bestState = state;
                        bestPos = pos;
                        bestHit = useHit;
                    }
                }
            }
        }
        // Nothing found means the toggle is passed on untouched.
        if (bestBe == null || bestHit == null) return InteractionResult.PASS;
        // The winning candidate is dispatched the same way useWithoutItem dispatches a direct
        // click.
        if (bestBe.isVestibule()) {
            return useVestibuleDoors(level, bestBe, player, bestHit);
        }
        return bestBe.onUse(bestState, level, bestPos, player, bestHit);
    }

    /** Vestibule prop: toggles the doors through the porch doorway. */
    public static InteractionResult useVestibuleDoors(Level level, TardisExteriorBlockEntity ext, Player player) {
        // Passes no hit, so the porch toggle must work out the door from the player alone.
        return useVestibuleDoors(level, ext, player, null);
    }

    /** Vestibule prop: toggles the doors through the porch doorway, using the given hit if any. */
    public static InteractionResult useVestibuleDoors(Level level, TardisExteriorBlockEntity ext, Player player,
                                                      @Nullable BlockHitResult hit) {
        // The client reports success immediately; all state changes happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel server) || ext.tardisId() == null) return InteractionResult.PASS;
        // TARDIS records are read from the overworld's saved data whatever level this shell is in;
        // an unknown id passes.
        TardisData data = TardisSavedData.get(server.getServer().overworld())
                .get(ext.tardisId()).orElse(null);
        if (data == null) return InteractionResult.PASS;
        // A sneak-lock with the key takes precedence and consumes the click without toggling.
        if (TardisKeyItem.trySneakLock(player, server, data)) {
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = ext.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // If the cell no longer holds an exterior, both position and facing are passed as null so
        // the porch toggle does not use them.
        Direction facing = state.getBlock() instanceof TardisExteriorBlock
                ? state.getValue(FACING) : null;
        return TardisVestibuleDoorway.toggleFromPorch(server.getServer(), data, player, hit,
                facing == null ? null : pos, facing, DOOR_LAYOUT);
    }

    /** Door panel hit for the vestibule: the player's ray first, then the given hit if it lies on a panel. */
    @Nullable
    public static BlockHitResult resolveVestibulePanelHit(BlockState state, BlockGetter level, BlockPos pos,
                                                          Player player, @Nullable BlockHitResult hit) {
        // Returns null for other blocks or a null player rather than reading missing properties.
        if (!(state.getBlock() instanceof TardisExteriorBlock) || player == null) return null;
        Direction facing = state.getValue(FACING);
        ResourceLocation type = exteriorTypeAt(level, pos);
        double lift = liftAt(level, pos, state);
        TardisExteriorGridOffset.Offset grid = gridOffset(state);
        boolean diagonal = state.getValue(DIAGONAL);
        TardisExteriorBlockEntity be = level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity e ? e : null;
        TardisExteriorShapes.PanelStates panels = new TardisExteriorShapes.PanelStates(
                isBonePanelClosedSolid(state, OPEN_LEFT, be, true),
                isBonePanelClosedSolid(state, OPEN_RIGHT, be, false),
                isBonePanelOpenSolid(state, OPEN_LEFT, be, true),
                isBonePanelOpenSolid(state, OPEN_RIGHT, be, false));
        // The player's own ray is tried first, against only the leaves that are currently solid.
        BlockHitResult ray = TardisExteriorShapes.clipDoorPanelsFootprint(
                type, facing, pos, player, lift, panels, grid, diagonal, 4.5);
        if (ray != null) return ray;
        // The given hit is accepted only if its location lies on those panels, using the tolerance
        // argument passed here.
        if (hit != null && TardisExteriorShapes.hitLiesOnDoorPanels(
                type, facing, pos, hit.getLocation(), lift, panels, grid, diagonal, 0.12)) {
            return hit;
        }
        return null;
    }

    /** True if the player looks at a door leaf or, when open, the doorway opening. */
    public static boolean isDoorPanelHit(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        return isDoorPanelHit(state, level, pos, player, null, true);
    }

    /**
     * For diagonal shells a given {@code hit} location is tested directly; otherwise the player's
     * ray is used.
     */
    public static boolean isDoorPanelHit(BlockState state, BlockGetter level, BlockPos pos, Player player,
                                         @Nullable BlockHitResult hit) {
        return isDoorPanelHit(state, level, pos, player, hit, true);
    }

    /**
     * When {@code includeOpeningWhenOpen} is {@code false}, the open doorway opening does not
     * count as a door hit.
     */
    public static boolean isDoorPanelHit(BlockState state, BlockGetter level, BlockPos pos, Player player,
                                         @Nullable BlockHitResult hit, boolean includeOpeningWhenOpen) {
        // Facing, type, lift and grid are gathered the same way as in the shape methods so hit
        // tests match the drawn geometry.
        Direction facing = state.getValue(FACING);
        boolean diagonal = state.getValue(DIAGONAL);
        ResourceLocation type = exteriorTypeAt(level, pos);
        double lift = liftAt(level, pos, state);
        TardisExteriorGridOffset.Offset grid = gridOffset(state);
        if (diagonal) {
            // A supplied hit is tested directly only for diagonal shells; for straight shells the
            // hit argument is not used and the player's ray decides.
            if (hit != null && player != null) {
                return TardisExteriorShapes.diagonalHitIsOnDoor(
                        type, facing, pos, lift, grid, hit.getLocation(), player);
            }
            return TardisExteriorShapes.playerRayHitsDiagonalDoor(type, facing, pos, lift, grid, player);
        }
        if (state.getValue(OPEN_LEFT) || state.getValue(OPEN_RIGHT)) {
            // Open doors: test the panels first, then optionally the doorway opening.
            if (!grid.isZero()) {
                if (TardisExteriorShapes.playerRayHitsDoorPanelsFootprint(
                        type, facing, pos, player, lift, grid, false)) return true;
            } else if (TardisExteriorShapes.playerRayHitsDoorPanels(type, facing, 0, 0, 0, player, pos, lift, grid, false)) {
                return true;
            }
            double reach = TardisExteriorShapes.interiorDoorInteractionReach(type, true);
            if (includeOpeningWhenOpen
                    && TardisExteriorShapes.clipInteriorDoorwayOpening(
                    type, facing, pos, player, lift, reach) != null) {
                return true;
            }
        }
        // Closed shells, and open ones whose panels and opening were both missed, end with the
        // footprint test.
        return TardisExteriorShapes.playerRayHitsDoorPanelsFootprint(type, facing, pos, player, lift, grid, false);
    }

    /** True if the crosshair is on the door panel of any exterior near the player. */
    public static boolean crosshairOnNearbyExteriorDoorPanel(Level level, Player player) {
        return crosshairOnNearbyExteriorDoorPanel(level, player, false);
    }

    /** Same as {@link #crosshairOnNearbyExteriorDoorPanel(Level, Player)}, optional open-gap hit. */
    public static boolean crosshairOnNearbyExteriorDoorPanel(Level level, Player player,
                                                             boolean includeOpeningWhenOpen) {
        // A smaller cube than the toggle scan, 9 by 9 by 9 cells, and it stops at the first match
        // rather than the nearest.
        int span = 4;
        BlockPos origin = player.blockPosition();
        for (int dy = -span; dy <= span; dy++) {
            for (int dx = -span; dx <= span; dx++) {
                for (int dz = -span; dz <= span; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (!(state.getBlock() instanceof TardisExteriorBlock)) continue;
                    if (isDoorPanelHit(state, level, pos, player, null, includeOpeningWhenOpen)) return true;
                }
            }
        }
        return false;
    }

    private static double liftAt(BlockGetter level, BlockPos pos, BlockState state) {
        // The block entity's frozen render lift is used when present, so shapes follow the
        // rendered height; otherwise the rest lift is computed from the surroundings.
        return level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be
                ? be.frozenRenderLift()
                : TardisExteriorShapes.restLift(level, pos, state.getValue(FACING),
                state.getValue(DIAGONAL), exteriorTypeAt(level, pos), gridOffset(state));
    }

    /** The shell survives only while it is supported. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return TardisExteriorShapes.shellSupported(level, pos);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (placer instanceof Player player) {
            // The true flag shows the grid label on the action bar rather than in chat.
            player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.message.exterior_grid.placed", gridOffset(state).label()),
                    true);
            if (player.isCreative()) playShellCue(level, pos, "tardis/tardis_spawn");
        }
        if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) {
            // The lift is refreshed before binding so later shape queries see the new height right
            // away.
            be.refreshRenderLiftNow();
            if (placer instanceof Player player) {
                be.bindToPlayer(player);
            } else if (level instanceof ServerLevel server) {
                be.syncGravitySupportState();
            }
            be.setChanged();
        }
        // Proxies are placed only on the server; onRemove removes them again.
        if (!level.isClientSide()) {
            TardisDoorProxyBlock.placeProxies(level, pos, state.getValue(FACING), state.getValue(DIAGONAL),
                    exteriorTypeAt(level, pos));
        }
    }

    /** Plays a shell sound from the server; no-op on the client. */
    static void playShellCue(Level level, BlockPos pos, String path) {
        // Playing with a null player on the server sends the cue to all nearby players, so the
        // client call is skipped to avoid a second playback.
        if (level.isClientSide()) return;
        level.playSound(null, pos,
                SoundEvent.createVariableRangeEvent(TardisMod.id(path)),
                SoundSource.BLOCKS, 1.0f, 1.0f);
    }

}
