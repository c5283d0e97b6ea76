/*
 * Defines a two-leaf interior door block whose outline, collision and click targets are all built
 * from per-variant geometry in TardisExteriorShapes. The inputs are the door's facing, its
 * OPEN_LEFT/OPEN_RIGHT flags and block entity data such as leaf presence, swing state and rest
 * lift. Shape, collision and hit code share one four-flag PanelStates, built by the closed-solid
 * and open-solid helpers. Several entry points turn a player's look into a BlockHitResult and pass
 * it to the block entity's onUse: a direct click, a look through a doorway portal, a click on a
 * thin neighbour block, and a crosshair scan. The block cannot be replaced or mined, and removing
 * it clears its sibling proxy blocks.
 */
package com.garnelia.gallifreyslegacy.block;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.TardisStartupPhase;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.portal.TardisVestibuleDoorway;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Interior door with left and right bone panels driven by {@code OPEN_LEFT} / {@code OPEN_RIGHT}.
 * Shapes and panel hits depend on the block entity's geo variant. Clicks can also arrive through the
 * main exterior doorway portal (see {@code acceptCrossPortalDoorHit}).
 */
public class TardisInteriorDoorBlock extends BaseEntityBlock {

    /**
     * Builds the codec from the properties-only constructor; codec() returns it.
     */
    public static final MapCodec<TardisInteriorDoorBlock> CODEC = simpleCodec(TardisInteriorDoorBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Reuses the exterior block's property objects, so both block types' states are read and
     * written with the same keys.
     */
    public static final BooleanProperty OPEN_LEFT = TardisExteriorBlock.OPEN_LEFT;
    public static final BooleanProperty OPEN_RIGHT = TardisExteriorBlock.OPEN_RIGHT;

    /**
     * Interior door bone names are swapped relative to the visual sides; bone-aware lookups
     * convert to the visual side via {@link TardisDoorPicker#visualSideOfBone}.
     */
    public static final TardisDoorPicker.Layout DOOR_LAYOUT = TardisDoorPicker.Layout.NAMES_SWAPPED_VS_VISUAL;

    /**
     * Default state faces south with both panels shut.
     */
    public TardisInteriorDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(OPEN_LEFT, false)
                .setValue(OPEN_RIGHT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN_LEFT, OPEN_RIGHT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Animated entity-block rendering: the block entity renderer draws the door, not a baked
        // block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /**
     * Outline shape: the doorway click target when both panels are shut, otherwise the doorway
     * interaction shape or the live panels, all shifted by the levitation lift.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // During cheap-shape startup the outline is a full cube while collision is empty, so the
        // door stays clickable but cannot be bumped into.
        if (TardisStartupPhase.useCheapShapes(level, pos)) {
            return Shapes.block();
        }
        TardisInteriorDoorBlockEntity be =
                level.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity e ? e : null;
        // Without a block entity, the default interiors/door geometry stands in, and the solid
        // helpers then read only the block state.
        ResourceLocation geo = geoFor(be);
        Direction facing = state.getValue(FACING);
        double lift = TardisExteriorShapes.interiorDoorRestLift(level, pos, facing, geo);
        // Order is left closed-solid, right closed-solid, left open-solid, right open-solid. A
        // panel that is mid-swing is false in both of its slots.
        TardisExteriorShapes.PanelStates panels = new TardisExteriorShapes.PanelStates(
                isBonePanelClosedSolid(state, OPEN_LEFT, be, true),
                isBonePanelClosedSolid(state, OPEN_RIGHT, be, false),
                isBonePanelOpenSolid(state, OPEN_LEFT, be, true),
                isBonePanelOpenSolid(state, OPEN_RIGHT, be, false));

        // Uses the open-solid flags, not the raw properties. A door with OPEN_LEFT true whose left
        // panel is still swinging therefore takes the shut branch and gets the full click target.
        boolean anyPanelOpen = panels.leftOpen() || panels.rightOpen();
        if (!anyPanelOpen) {
            // Nothing open — full doorway click target, else the panel slice, else the outline.
            VoxelShape full = TardisExteriorShapes.fullDoorPanelClickTarget(geo, facing);
            if (!full.isEmpty()) {
                return applyLift(full, lift);
            }
            // Fallback chain: the full doorway click target if the variant defines one, then the
            // closed panel slice, then the plain outline. Each is tried only when the previous one
            // is empty.
            VoxelShape panelSlice = TardisExteriorShapes.doorPanelClickTarget(geo, facing, 0, 0, 0);
            if (!panelSlice.isEmpty()) {
                return applyLift(panelSlice, lift);
            }
            return applyLift(TardisExteriorShapes.outline(geo, facing), lift);
        } else if (TardisExteriorShapes.interiorOpenSlotCarvesCollision(geo, facing, panels, 0, 0, 0)) {
            // Open slot carves collision: use the doorway interaction shape.
            VoxelShape aim = TardisExteriorShapes.doorwayInteractionShape(geo, facing, panels, 0, 0, 0);
            return applyLift(aim, lift);
        } else {
            // Otherwise the live panel shapes.
            VoxelShape live = TardisExteriorShapes.doorPanels(geo, facing, panels, 0, 0, 0);
            return applyLift(live, lift);
        }
    }

    /** Shifts {@code shape} down by the levitation lift. */
    private static VoxelShape applyLift(VoxelShape shape, double lift) {
        // Moves the shape down by lift on y; for example, lift 0.25 shifts a 0–1 box to
        // −0.25–0.75. A zero lift returns the same shape object.
        return lift != 0.0 ? shape.move(0, -lift, 0) : shape;
    }

    /**
     * Collision: none for a tucked doorway or when the open slot clears to the portal, the shut
     * collision when both panels are closed, otherwise the lowered panel collision.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Empty collision while cheap shapes are in use, matching the full-cube outline in
        // getShape.
        if (TardisStartupPhase.useCheapShapes(level, pos)) {
            return Shapes.empty();
        }
        TardisInteriorDoorBlockEntity be =
                level.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity e ? e : null;
        Direction facing = state.getValue(FACING);
        double lift = TardisExteriorShapes.interiorDoorRestLift(level, pos, facing, geoFor(be));

        ResourceLocation geo = geoFor(be);
        // A tucked doorway uses lowered collision with all four flags false, so no panel adds to
        // it whatever the block state says.
        if (be != null && be.isTuckedDoorway()) {
            return TardisExteriorShapes.collisionLowered(geo, facing,
                    new TardisExteriorShapes.PanelStates(false, false, false, false), 0, 0, 0, lift);
        }

        // False whenever the block entity is missing, which keeps the portal-traversal check below
        // from clearing the slot.
        boolean portalsLinked = be != null && be.syncedPortalsLinked();

        // Tests the raw properties, so panels still swinging shut already get the shut collision.
        if (!state.getValue(OPEN_LEFT) && !state.getValue(OPEN_RIGHT)) {
            // Both shut: dedicated shut collision, falling back to the shut panel states.
            TardisExteriorShapes.PanelStates closed = TardisExteriorShapes.shutPanelStates(geo);
            VoxelShape shut = TardisExteriorShapes.interiorDoorShutCollision(geo, facing, lift);
            if (shut.isEmpty()) {
                // Only used when the variant has no dedicated shut collision shape.
                shut = TardisExteriorShapes.collisionLowered(geo, facing, closed, 0, 0, 0, lift);
            }
            return shut;
        }

        TardisExteriorShapes.PanelStates panels = new TardisExteriorShapes.PanelStates(
                isBonePanelClosedSolid(state, OPEN_LEFT, be, true),
                isBonePanelClosedSolid(state, OPEN_RIGHT, be, false),
                isBonePanelOpenSolid(state, OPEN_LEFT, be, true),
                isBonePanelOpenSolid(state, OPEN_RIGHT, be, false));
        // The slot check gets the swing-aware panel flags and the synced portal link. When it
        // passes, the panels are dropped from collision so the player can walk into the portal.
        if (TardisExteriorShapes.interiorSlotPortalTraversalClear(geo, facing, panels, 0, 0, 0, portalsLinked)) {
            // Slot clears through to the portal: collide as if no panels were present.
            return TardisExteriorShapes.collisionLowered(geo, facing,
                    new TardisExteriorShapes.PanelStates(false, false, false, false), 0, 0, 0, lift);
        }

        // Fallback order: lowered panel collision if non-empty, else nothing when the doorway is
        // passable for these panels, else the shut collision.
        VoxelShape lowered = TardisExteriorShapes.collisionLowered(geo, facing, panels, 0, 0, 0, lift);
        if (!lowered.isEmpty()) {
            return lowered;
        }
        if (TardisExteriorShapes.isDoorwayPassable(panels, geo)) {
            return Shapes.empty();
        }
        return TardisExteriorShapes.interiorDoorShutCollision(geo, facing, lift);
    }

    /** True when the bone's leaf is present, shut and not mid-swing. */
    public static boolean isBonePanelClosedSolid(
            BlockState state,
            BooleanProperty boneOpenProp,
            @Nullable TardisInteriorDoorBlockEntity be,
            boolean isLeftBone) {
        // Leaf presence is read only when a block entity exists. A variant missing this bone's
        // leaf is never solid, whatever the property says.
        if (be != null) {
            TardisExteriorShapes.DoorLeafPresence leaves =
                    TardisExteriorShapes.doorLeafPresence(be.geoVariant());
            if (isLeftBone ? !leaves.left() : !leaves.right()) return false;
        }
        // The property is absent, or set to open: not closed-solid. Without a block entity the
        // property alone decides.
        if (state.hasProperty(boneOpenProp) && !state.getValue(boneOpenProp)) {
            if (be == null) return true;
            // BE swing state is keyed by visual side; convert from the bone before querying.
            return !be.isPanelSwinging(TardisDoorPicker.visualSideOfBone(isLeftBone, DOOR_LAYOUT));
        }
        return false;
    }

    /** True when the bone's leaf is present, open and not mid-swing. */
    public static boolean isBonePanelOpenSolid(
            BlockState state,
            BooleanProperty boneOpenProp,
            @Nullable TardisInteriorDoorBlockEntity be,
            boolean isLeftBone) {
        // Same leaf-presence gate as the closed check, so a missing leaf reports false here too.
        if (be != null) {
            TardisExteriorShapes.DoorLeafPresence leaves =
                    TardisExteriorShapes.doorLeafPresence(be.geoVariant());
            if (isLeftBone ? !leaves.left() : !leaves.right()) return false;
        }
        // Mirror of the closed check: the property must be present and true, and the panel must
        // not be swinging when a block entity exists.
        if (state.hasProperty(boneOpenProp) && state.getValue(boneOpenProp)) {
            if (be == null) return true;
            // Same convention as the closed counterpart: convert from bone to visual side.
            return !be.isPanelSwinging(
                    TardisDoorPicker.visualSideOfBone(isLeftBone, DOOR_LAYOUT));
        }
        return false;
    }

    public static ResourceLocation geoType() {
        // Default geometry id, used wherever the block entity is absent.
        return TardisMod.id("interiors/door");
    }

    private static ResourceLocation geoFor(@Nullable TardisInteriorDoorBlockEntity be) {
        return be != null ? be.geoVariant() : geoType();
    }

    private static ResourceLocation geoFor(BlockGetter level, BlockPos pos) {
        // Looks up the block entity at pos and applies the same fallback as the single-argument
        // form.
        return geoFor(level.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity e ? e : null);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each door gets its own block entity, which holds geo variant, swing state and TARDIS id.
        return new TardisInteriorDoorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is only installed for the interior door type, which makes the unchecked cast
        // in the lambda match the block entity actually ticked.
        return type == ModBlockEntities.TARDIS_INTERIOR_DOOR.get()
                ? (lvl, pos, st, be) -> ((TardisInteriorDoorBlockEntity) be).tick(lvl, pos, st)
                : null;
    }

    /**
     * Resolves a panel hit directly or through the exterior doorway portal, then hands it to the
     * block entity.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                Player player, BlockHitResult hit) {
        // The direct path ignores the hit vanilla passed in and recomputes one from the player's
        // look ray. The vanilla hit is only used as the cross-portal candidate.
        BlockHitResult useHit = resolveInteriorDoorPanelHit(state, level, pos, player);
        if (useHit == null) {
            useHit = acceptCrossPortalDoorHit(state, level, pos, player, hit);
        }
        if (useHit == null) {
            return InteractionResult.PASS;
        }
        // Interaction is delegated only when the block entity is present; otherwise the click
        // passes through.
        if (level.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity be) {
            return be.onUse(state, level, pos, player, useHit);
        }
        return InteractionResult.PASS;
    }

    /**
     * Panel or doorway-opening hit for the player's look ray at this door, or {@code null} when the
     * ray misses or is out of reach.
     */
    @Nullable
    public static BlockHitResult resolveInteriorDoorPanelHit(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            Player player
    ) {
        // Passes true, so the doorway opening counts even while a panel is open.
        return resolveInteriorDoorPanelHit(state, level, pos, player, true);
    }

    /**
     * Like {@link #resolveInteriorDoorPanelHit(BlockState, BlockGetter, BlockPos, Player)}, but while a
     * panel is open only the panels count, not the doorway opening.
     */
    @Nullable
    public static BlockHitResult resolveSwungInteriorDoorPanelHit(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            Player player
    ) {
        // Passes false: while open, only the swung panel footprints can be hit.
        return resolveInteriorDoorPanelHit(state, level, pos, player, false);
    }

    @Nullable
    private static BlockHitResult resolveInteriorDoorPanelHit(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            Player player,
            boolean includeOpeningWhenOpen
    ) {
        // A computed hit is returned as is. Every other path in this method ends in null.
        BlockHitResult hit = computeInteriorDoorPanelHit(state, level, pos, player, includeOpeningWhenOpen);
        if (hit != null) {
            return hit;
        }
        if (level instanceof Level world
                && TardisPortalManager.playerLookTargetsInteriorTraversePortal(world, player)) {
            return null;
        }
        return null;
    }

    @Nullable
    private static BlockHitResult computeInteriorDoorPanelHit(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            Player player,
            boolean includeOpeningWhenOpen
    ) {
        // Guards against a state for another block, which would make the FACING and OPEN_* reads
        // below fail.
        if (!(state.getBlock() instanceof TardisInteriorDoorBlock)) {
            return null;
        }
        if (!(level.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity be)) {
            return null;
        }
        Direction facing = state.getValue(FACING);
        ResourceLocation geo = be.geoVariant();
        double lift = TardisExteriorShapes.interiorDoorRestLift(level, pos, facing, geo);
        boolean anyOpen = state.getValue(OPEN_LEFT) || state.getValue(OPEN_RIGHT);
        // Reach depends on the variant and on whether either raw open flag is set. It is used both
        // to clip the doorway opening and for the distance cap below.
        double reach = TardisExteriorShapes.interiorDoorInteractionReach(geo, anyOpen);
        TardisExteriorShapes.PanelStates panels = new TardisExteriorShapes.PanelStates(
                isBonePanelClosedSolid(state, OPEN_LEFT, be, true),
                isBonePanelClosedSolid(state, OPEN_RIGHT, be, false),
                isBonePanelOpenSolid(state, OPEN_LEFT, be, true),
                isBonePanelOpenSolid(state, OPEN_RIGHT, be, false));
        BlockHitResult panelHit = null;
        // When open, the swung panels take priority and the opening is the fallback (if allowed).
        // When shut, the opening is tried first, then the closed panel footprint without panel
        // flags.
        if (anyOpen) {
            panelHit = TardisExteriorShapes.clipDoorPanelsFootprint(geo, facing, pos, player, lift, panels);
            if (panelHit == null && includeOpeningWhenOpen) {
                panelHit = TardisExteriorShapes.clipInteriorDoorwayOpening(
                        geo, facing, pos, player, lift, reach);
            }
        } else {
            panelHit = TardisExteriorShapes.clipInteriorDoorwayOpening(
                    geo, facing, pos, player, lift, reach);
            if (panelHit == null) {
                panelHit = TardisExteriorShapes.clipDoorPanelsFootprint(geo, facing, pos, player, lift);
            }
        }
        if (panelHit == null) {
            return null;
        }
        // The cap adds the absolute lift to reach; for example, reach 3.0 and lift 0.5 reject hits
        // farther than 3.5 from the eyes.
        if (player.getEyePosition(1.0f).distanceTo(panelHit.getLocation()) > reach + Math.abs(lift)) {
            return null;
        }
        return panelHit;
    }

    /**
     * Accepts a hit that arrives through the main exterior doorway portal. It must land on this door
     * (or one of its proxy parts), and the player's and the door's dimensions must match the exterior
     * and interior of the door's TARDIS. The hit is returned unchanged.
     */
    @Nullable
    public static BlockHitResult acceptCrossPortalDoorHit(
            BlockState state, Level level, BlockPos doorPos, Player player, BlockHitResult crossHit) {
        // Needs a server level, so on the client this always returns null.
        if (crossHit == null || !(level instanceof ServerLevel interior)) {
            return null;
        }
        // Checks the look against the player's own level, which is the exterior side, while level
        // here is the interior holding the door.
        if (!TardisPortalManager.playerLookTargetsMainExteriorDoorwayPortal(player.level(), player)) {
            return null;
        }
        if (!(state.getBlock() instanceof TardisInteriorDoorBlock)) {
            return null;
        }
        if (!(level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity be)) {
            return null;
        }
        // The cross-portal hit may land on a proxy part. The anchor maps it back to the owning
        // door, which must be this exact door.
        BlockPos anchor = doorAnchorFromHit(interior, crossHit);
        if (anchor == null || !anchor.equals(doorPos)) {
            return null;
        }
        if (be.tardisId() == null) {
            return null;
        }
        // TARDIS records are read from the overworld's saved data. A missing record or missing
        // exterior dimension rejects the hit.
        TardisData data = TardisSavedData.get(interior.getServer().overworld())
                .get(be.tardisId()).orElse(null);
        if (data == null || data.exteriorDimension() == null) {
            return null;
        }
        // Both ends must line up: the player stands in the recorded exterior dimension, and the
        // door sits in the recorded interior one.
        if (!player.level().dimension().equals(data.exteriorDimension())) {
            return null;
        }
        if (!interior.dimension().equals(data.interiorDimension())) {
            return null;
        }
        return crossHit;
    }

    /** Interior door anchor when {@code hit} lands on a door block or its {@link TardisDoorProxyBlock} part. */
    @Nullable
    private static BlockPos doorAnchorFromHit(BlockGetter level, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        if (level.getBlockState(pos).getBlock() instanceof TardisInteriorDoorBlock) {
            return pos;
        }
        // The state is read again at the same position; a proxy is resolved to its owner door
        // through its own state.
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof TardisDoorProxyBlock) {
            return TardisDoorProxyBlock.ownerDoorPos(pos, state);
        }
        return null;
    }

    /**
     * Toggles the vestibule doors or the TARDIS interior door when the player's look targets a
     * doorway portal. The interior door hit is found with {@link TardisPortalManager#portalAwareBlockHit}.
     *
     * @return the toggle result on hit; {@link InteractionResult#PASS} on the client or on a miss.
     */
    public static InteractionResult tryUseMainDoorwayThroughPortal(Level level, Player player) {
        if (!(level instanceof Level world)) {
            return InteractionResult.PASS;
        }
        // Looks not classed as a door toggle, or without TARDIS data, fall through to PASS.
        TardisPortalManager.DoorwayPortalLook look = TardisPortalManager.resolveDoorToggleLook(player);
        if (TardisPortalManager.isDoorTogglePortalLook(look) && look.data() != null) {
            // Vestibule branch: toggles the vestibule through the porch exterior block at
            // tuckedExteriorPos in the interior dimension.
            if (look.kind() == TardisPortalManager.DoorwayPortalLookKind.VESTIBULE_DOORS) {
                // Client returns PASS once the look is classified; the toggle runs on the server
                // only.
                if (world.isClientSide()) {
                    return InteractionResult.PASS;
                }
                TardisData data = look.data();
                BlockPos porchPos = data.tuckedExteriorPos();
                ServerLevel interior = porchPos != null && data.interiorDimension() != null
                        ? world.getServer().getLevel(data.interiorDimension())
                        : null;
                // A missing porch position, interior dimension or loaded interior level all end
                // here.
                if (interior == null) {
                    return InteractionResult.PASS;
                }
                BlockState porch = interior.getBlockState(porchPos);
                if (!(porch.getBlock() instanceof TardisExteriorBlock)) {
                    return InteractionResult.PASS;
                }
                BlockHitResult panel = TardisExteriorBlock.resolveVestibulePanelHit(porch, interior, porchPos, player, null);
                if (panel == null) {
                    return InteractionResult.PASS;
                }
                // Uses the porch's facing and the exterior block's door layout, not this block's,
                // since the toggle is driven by the exterior porch.
                return TardisVestibuleDoorway.toggleFromPorch(world.getServer(), data, player, panel, porchPos, porch.getValue(TardisExteriorBlock.FACING), TardisExteriorBlock.DOOR_LAYOUT);
            }
            TardisData data = look.data();
            if (world.isClientSide()) {
                return InteractionResult.PASS;
            }
            // Interior door branch: the door is found through the recorded interior dimension and
            // door position.
            ServerLevel interior = world.getServer().getLevel(data.interiorDimension());
            if (interior == null) {
                return InteractionResult.PASS;
            }
            double reach = 3.5D;
            if (data.interiorDoorPos() == null) {
                return InteractionResult.PASS;
            }
            BlockPos doorPos = data.interiorDoorPos();
            BlockState doorState = interior.getBlockState(doorPos);
            if (!(doorState.getBlock() instanceof TardisInteriorDoorBlock)) {
                return InteractionResult.PASS;
            }
            if (!(interior.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity doorBe)) {
                return InteractionResult.PASS;
            }
            boolean anyOpen = doorState.getValue(OPEN_LEFT) || doorState.getValue(OPEN_RIGHT);
            // The portal-aware ray gets the door's own interaction reach plus 2 blocks. For
            // example, a reach of 3.0 casts 5.0.
            reach = TardisExteriorShapes.interiorDoorInteractionReach(doorBe.geoVariant(), anyOpen) + 2D;
            TardisPortalManager.PortalAwareBlockHit remote =
                    TardisPortalManager.portalAwareBlockHit(player, reach);
            // The ray must end in the recorded interior dimension, which rules out hits on blocks
            // on the player's own side.
            if (remote == null || !remote.level().dimension().equals(data.interiorDimension())) {
                return InteractionResult.PASS;
            }
            // Revalidates the remote hit: it must land on this door or its proxy, with matching
            // exterior and interior dimensions.
            BlockHitResult panelHit = acceptCrossPortalDoorHit(
                    doorState, interior, doorPos, player, remote.hit());
            if (panelHit == null) {
                return InteractionResult.PASS;
            }
            return doorBe.onUse(doorState, interior, doorPos, player, panelHit);
        }
        return InteractionResult.PASS;
    }

    /** True when {@code player}'s look ray resolves to a panel hit on this door. */
    public static boolean isDoorPanelHit(
            BlockState state, BlockGetter level, BlockPos pos, Player player) {
        return isDoorPanelHit(state, level, pos, player, null);
    }

    /** Same as the four-argument form; {@code hit} is ignored. */
    public static boolean isDoorPanelHit(
            BlockState state, BlockGetter level, BlockPos pos, Player player, @Nullable BlockHitResult hit) {
        // Any non-null resolved hit counts, including the doorway opening while the door is open.
        return resolveInteriorDoorPanelHit(state, level, pos, player) != null;
    }

    /** Door position, its block entity and the resolved panel hit. */
    public record PanelHitTarget(BlockPos doorPos, TardisInteriorDoorBlockEntity be, BlockHitResult hit) {
    }

    /**
     * Finds an interior door near a thin permeable neighbour block whose panel the player's look ray
     * hits.
     */
    @Nullable
    public static PanelHitTarget findPanelHitThroughNeighbor(
            BlockGetter level,
            BlockPos neighborPos,
            Player player
    ) {
        // The scan runs only when the clicked block is a thin permeable one.
        if (!TardisExteriorShapes.isThinPermeableNeighbor(level.getBlockState(neighborPos))) {
            return null;
        }
        // Non-Level getters never scan. The box covers dy −1..2 and dx, dz −2..2, 100 positions,
        // and the first door hit in loop order wins, not the nearest.
        if (level instanceof Level) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos doorPos = neighborPos.offset(dx, dy, dz);
                        BlockState doorState = level.getBlockState(doorPos);
                        if (!(doorState.getBlock() instanceof TardisInteriorDoorBlock)) {
                            continue;
                        }
                        BlockHitResult panelHit = resolveInteriorDoorPanelHit(doorState, level, doorPos, player);
                        if (panelHit == null) {
                            continue;
                        }
                        // A door block without its block entity is skipped and the scan continues.
                        if (level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity be) {
                            return new PanelHitTarget(doorPos, be, panelHit);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Panel hit near a clicked position — first via {@link #findPanelHitThroughNeighbor}, then by
     * scanning the blocks around {@code nearPos} for a door the ray hits.
     */
    @Nullable
    public static PanelHitTarget findPanelHitNearClick(
            BlockGetter level,
            BlockPos nearPos,
            Player player
    ) {
        PanelHitTarget thin = findPanelHitThroughNeighbor(level, nearPos, player);
        if (thin != null) {
            return thin;
        }
        if (!(level instanceof Level)) {
            return null;
        }
        // Reach 1.5 gives span 2, a 5×5×5 box of 125 positions around the clicked block. The first
        // hit in loop order is returned.
        double reach = 1.5D;
        int span = Math.max(1, (int) Math.ceil(reach));
        for (int dy = -span; dy <= span; dy++) {
            for (int dx = -span; dx <= span; dx++) {
                for (int dz = -span; dz <= span; dz++) {
                    // Passes false, so the doorway opening also counts while a panel is open.
                    PanelHitTarget hit = doorwayHitAt(level, nearPos.offset(dx, dy, dz), player, false);
                    if (hit != null) {
                        return hit;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Crosshair doorway toggle applies when the main hand is empty or holds the TARDIS key —
     * not block items or other items.
     */
    public static boolean playerWantsCrosshairDoorToggle(Player player) {
        ItemStack main = player.getMainHandItem();
        // Block items are rejected first, so holding any placeable block leaves normal placement
        // alone.
        if (main.getItem() instanceof BlockItem) {
            return false;
        }
        return main.isEmpty() || main.getItem() instanceof TardisKeyItem;
    }

    /**
     * Toggles the nearest interior door whose doorway the crosshair hits: first the doors recorded
     * for TARDISes in this dimension (server only), then a scan around the player.
     *
     * @return the toggle result on hit; {@link InteractionResult#PASS} when not aiming at any doorway.
     */
    public static InteractionResult tryUseDoorwayFromCrosshair(Level level, Player player) {
        if (!(level instanceof Level)) {
            return InteractionResult.PASS;
        }
        if (!playerWantsCrosshairDoorToggle(player)) {
            return InteractionResult.PASS;
        }
        // While the look targets the interior traverse portal, only swung panels count, so an open
        // doorway's opening does not steal the click.
        boolean swungPanelsOnly =
                TardisPortalManager.playerLookTargetsInteriorTraversePortal(level, player);
        PanelHitTarget bestInterior = null;
        double bestInteriorDist = Double.MAX_VALUE;
        // Saved door positions are only searched on a server level; the client goes straight to
        // the scan below.
        if (level instanceof ServerLevel server) {
            TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
            for (TardisData data : saved.all().values()) {
                if (!data.interiorDimension().equals(level.dimension())) {
                    continue;
                }
                BlockPos anchor = data.interiorDoorPos();
                if (anchor == null) {
                    continue;
                }
                // Each TARDIS whose interior is this dimension has its recorded door tested. The
                // nearest hit, measured from the eyes, is kept.
                PanelHitTarget hit = doorwayHitAt(level, anchor, player, swungPanelsOnly);
                if (hit == null) {
                    continue;
                }
                double dist = player.getEyePosition(1.0f).distanceTo(hit.hit().getLocation());
                if (dist < bestInteriorDist) {
                    bestInteriorDist = dist;
                    bestInterior = hit;
                }
            }
        }
        if (bestInterior == null) {
            // Runs only when the saved-data pass found nothing. Span 3 gives a 7×7×7 box of 343
            // positions around the player's block, again keeping the nearest hit.
            double scanReach = 3.0D;
            int span = Math.max(1, (int) Math.ceil(scanReach));
            BlockPos origin = player.blockPosition();
            for (int dy = -span; dy <= span; dy++) {
                for (int dx = -span; dx <= span; dx++) {
                    for (int dz = -span; dz <= span; dz++) {
                        PanelHitTarget target = doorwayHitAt(level, origin.offset(dx, dy, dz), player, swungPanelsOnly);
                        if (target == null) {
                            continue;
                        }
                        double dist = player.getEyePosition(1.0f).distanceTo(target.hit().getLocation());
                        if (dist < bestInteriorDist) {
                            bestInteriorDist = dist;
                            bestInterior = target;
                        }
                    }
                }
            }
        }
        if (bestInterior == null) {
            return InteractionResult.PASS;
        }
        BlockState doorState = level.getBlockState(bestInterior.doorPos());
        // Reach comes from the raw open flags. Unlike the per-door hit check, no lift allowance is
        // added here.
        boolean anyOpen = doorState.getValue(OPEN_LEFT) || doorState.getValue(OPEN_RIGHT);
        double reach = TardisExteriorShapes.interiorDoorInteractionReach(bestInterior.be().geoVariant(), anyOpen);
        if (bestInteriorDist > reach) {
            return InteractionResult.PASS;
        }
        // The client still returns PASS after finding a door in reach; only the server calls
        // onUse.
        if (level.isClientSide()) {
            return InteractionResult.PASS;
        }
        return bestInterior.be().onUse(
                doorState, level, bestInterior.doorPos(), player, bestInterior.hit());
    }

    @Nullable
    private static PanelHitTarget doorwayHitAt(BlockGetter level, BlockPos doorPos, Player player, boolean swungPanelsOnly) {
        // Returns a target only when the position holds this door block and its block entity and
        // the chosen resolver finds a hit.
        BlockState doorState = level.getBlockState(doorPos);
        if (!(doorState.getBlock() instanceof TardisInteriorDoorBlock)) {
            return null;
        }
        if (!(level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity be)) {
            return null;
        }
        // swungPanelsOnly selects the resolver that ignores the doorway opening while a panel is
        // open.
        BlockHitResult panelHit = swungPanelsOnly
                ? resolveSwungInteriorDoorPanelHit(doorState, level, doorPos, player)
                : resolveInteriorDoorPanelHit(doorState, level, doorPos, player);
        return panelHit != null ? new PanelHitTarget(doorPos, be, panelHit) : null;
    }

    /** True when {@code state} is interior door, portal frame or interior door proxy geometry. */
    public static boolean isIndestructibleDoorwayPart(BlockGetter level, BlockPos pos, BlockState state) {
        // Door and portal frame blocks match by type alone; proxy blocks are checked through
        // TardisDoorProxyBlock.
        if (state.getBlock() instanceof TardisInteriorDoorBlock
                || state.getBlock() instanceof TardisInteriorPortalFrameBlock) {
            return true;
        }
        return TardisDoorProxyBlock.isInteriorDoorProxy(level, pos, state);
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Placement never replaces the door, even with a replaceable-style context.
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Zero progress means a player can never mine the door.
        return 0F;
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                        boolean willHarvest, FluidState fluid) {
        // Returning false keeps the block in place when the player destroy path is reached.
        return false;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block really changes type, so open/close state updates skip it. It
        // reads FACING from the old state, since the new one may lack it, and clears proxies only
        // on the server.
        if (!state.is(newState.getBlock()) && !level.isClientSide()) {
            TardisDoorProxyBlock.clearSiblingProxies(level, pos, state.getValue(FACING));
        }
        // The base call handles block entity removal when the block changes, so it must still run
        // after the proxy cleanup.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
