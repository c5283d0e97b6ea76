package com.garnelia.gallifreyslegacy.model;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Voxel footprint and placement checks for exterior shells. */
public final class TardisExteriorShapes {

    /** Slot offset relative to the owner door. */
    public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
        public boolean inLimits() {
            // Slots stay within three cells either side and in depth, and from zero to seven cells
            // up. That gives a 7 by 7 by 8 envelope.
            return Math.abs(perpOffset) <= 3 && Math.abs(depthOffset) <= 3 && yOffset >= 0 && yOffset <= 7;
        }
    }
    public record PanelStates(boolean leftClosed, boolean rightClosed, boolean leftOpen, boolean rightOpen) {}

    private static boolean fragileGroundCell(final BlockGetter level, final BlockPos pos) {
        if (level.getBlockState(pos).isAir()) {
            return false;
        }
        return isUnstableLandingSupport(level, pos);
    }

    private static boolean fragileIgnoredUnderThinFloor(final BlockGetter level, final BlockPos fragilePos) {
        final BlockPos coverPos = fragilePos.above();
        final BlockState cover = level.getBlockState(coverPos);
        return isAllowedThinFloorCover(cover) && blockHasWalkableSurface(level, coverPos, cover);
    }

    private static boolean countsAsFragileDeckObstacle(final BlockGetter level, final BlockPos pos) {
        // A fragile cell under an allowed thin cover that has a walkable surface is not an
        // obstacle.
        return fragileGroundCell(level, pos) && !fragileIgnoredUnderThinFloor(level, pos);
    }

    public static boolean footprintStablySupported(final BlockGetter level, final BlockPos doorPos, final Direction facing,
            final boolean diagonal, final ResourceLocation type, final TardisExteriorGridOffset.Offset grid) {
        return footprintStablySupported(level, doorPos, facing, diagonal, type, grid, null);
    }

    public static boolean footprintStablySupported(final BlockGetter level,
            final BlockPos doorPos,
            final Direction facing,
            final boolean diagonal,
            final ResourceLocation type,
            final TardisExteriorGridOffset.Offset grid,
            @Nullable final AABB shellBounds) {
        // The fragile-ground check runs only when bounds are given. Without them, only uniform
        // support decides.
        if (shellBounds != null && hasFragileGroundUnderShell(level, shellBounds)) {
            return false;
        }
        return footprintUniformlySupported(level, doorPos, facing, diagonal, type, grid);
    }

    /** True when a fragile cell lies in the one or two layers under the shell's box. */
    public static boolean hasFragileGroundUnderShell(final BlockGetter level, final AABB box) {
        final int x0 = Mth.floor(box.minX);
        // ceil(max) - 1 keeps an edge on a block boundary from pulling in the next column. A box
        // from 10.0 to 12.0 covers columns 10 and 11, and one from 10.2 to 11.5 also covers 10 and
        // 11.
        final int x1 = Mth.ceil(box.maxX) - 1;
        final int z0 = Mth.floor(box.minZ);
        final int z1 = Mth.ceil(box.maxZ) - 1;
        // The small epsilon makes feet resting exactly on a block boundary select the block
        // underneath. Feet at y 64.0 give floor(63.9999) = 63, not 64.
        final int feetY = Mth.floor(box.minY - 1.0e-4);
        // Two layers are scanned: the cell under the feet and the one beneath it.
        for (int yOff = 0; yOff <= 1; ++yOff) {
            final int y = feetY - yOff;
            for (int x = x0; x <= x1; ++x) {
                for (int z = z0; z <= z1; ++z) {
                    if (countsAsFragileDeckObstacle(level, new BlockPos(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    /** True when shell feet actually rest on the surface of a fragile cell. */
    public static boolean feetRestingOnFragileGround(final BlockGetter level, final AABB box) {
        final int x0 = Mth.floor(box.minX);
        final int x1 = Mth.ceil(box.maxX) - 1;
        final int z0 = Mth.floor(box.minZ);
        final int z1 = Mth.ceil(box.maxZ) - 1;
        final double feet = box.minY;
        for (int x = x0; x <= x1; ++x) {
            for (int z = z0; z <= z1; ++z) {
                for (int yOff = 0; yOff <= 1; ++yOff) {
                    final BlockPos pos = new BlockPos(x, Mth.floor(feet - 1.0e-4) - yOff, z);
                    if (!countsAsFragileDeckObstacle(level, pos)) continue;
                    final double top = (double) pos.getY()
                            + surfaceTopWithinCell(level, pos);
                    // Feet count as resting when they sit between 0.08 below and 0.12 above the
                    // fragile surface top. For a cell at y 64 with a surface top of 0.125, that
                    // window is 64.045 to 64.245.
                    if (feet >= top - 0.08 && feet <= top + 0.12) return true;
                }
            }
        }
        return false;
    }

    public static boolean hasFragileDeckContact(final BlockGetter level, final AABB box) {
        if (feetRestingOnFragileGround(level, box)) return true;
        // The scan widens by one column on every side, so a fragile cell next to the shell also
        // counts as contact. A box from 10.0 to 12.0 scans x from 9 to 12.
        final int x0 = Mth.floor(box.minX) - 1;
        final int x1 = Mth.ceil(box.maxX);
        final int z0 = Mth.floor(box.minZ) - 1;
        final int z1 = Mth.ceil(box.maxZ);
        final int feetY = Mth.floor(box.minY - 1.0e-4);
        for (int yOff = 0; yOff <= 1; ++yOff) {
            final int y = feetY - yOff;
            for (int x = x0; x <= x1; ++x) {
                for (int z = z0; z <= z1; ++z) {
                    if (countsAsFragileDeckObstacle(level, new BlockPos(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    public static boolean hasFragileDeckContact(final BlockGetter level,
            final BlockPos doorPos,
            final Direction facing,
            final boolean diagonal,
            final ResourceLocation type,
            final TardisExteriorGridOffset.Offset grid,
            final AABB shellBounds) {
        // This overload scans only the resting footprint columns, without the one-column widening
        // of the box version.
        if (feetRestingOnFragileGround(level, shellBounds)) return true;
        final int feetY = Mth.floor(shellBounds.minY - 1.0e-4);
        for (final BlockPos column : restingFootprintColumns(doorPos, facing, diagonal, type, grid)) {
            for (int yOff = 0; yOff <= 1; ++yOff) {
                final int y = feetY - yOff;
                if (countsAsFragileDeckObstacle(level, new BlockPos(column.getX(), y, column.getZ()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A fragile cell below never counts as landing support, even where shellRestsOn would accept
     * it.
     */
    public static boolean shellRestsOnForLanding(final BlockGetter level, final BlockPos belowPos) {
        if (fragileGroundCell(level, belowPos)) {
            return false;
        }
        return shellRestsOn(level, belowPos);
    }

    private static boolean shellRestsOnThinCoverForLanding(final BlockGetter level, final BlockPos belowPos) {
        if (fragileGroundCell(level, belowPos)) {
            return false;
        }
        return shellRestsOnThinCover(level, belowPos);
    }

    /**
     * An allowed thin cover is accepted before the instability test. Such a cover passes here even
     * when its state counts as fragile.
     */
    public static boolean isStableLandingSupport(final BlockGetter level, final BlockPos belowPos) {
        if (!shellRestsOn(level, belowPos)) return false;
        final BlockState state = level.getBlockState(belowPos);
        if (isAllowedThinFloorCover(state)) return true;
        return !isUnstableLandingSupport(level, belowPos);
    }

    public static boolean tardisRestsOnGroundCell(final Level level, final BlockPos groundPos) {
        // A positive lift means a resting shell is using this ground cell. Failing that, a placed
        // exterior block directly above counts, and then falling shells are checked.
        if (shellLiftForGroundCell(level, groundPos) > 0.0) return true;
        if (level.getBlockState(groundPos.above()).getBlock() instanceof TardisExteriorBlock) return true;
        return fallingShellRestsOnGroundCell(level, groundPos);
    }

    private static boolean fallingShellRestsOnGroundCell(final Level level, final BlockPos groundPos) {
        final int y = groundPos.getY();
        // The search box spans four blocks out on each side, and five toward positive x and z
        // because AABB maxima are exclusive of the block. It reaches four blocks up.
        final AABB search = new AABB(
                groundPos.getX() - 4,
                y,
                groundPos.getZ() - 4,
                groundPos.getX() + 5,
                y + 4,
                groundPos.getZ() + 5);
        for (final TardisFallingExteriorEntity shell : level.getEntitiesOfClass(
                TardisFallingExteriorEntity.class, search, e -> !e.isRemoved())) {
            final Direction facing = Direction.from2DDataValue(shell.getFacing());
            final AABB box = shell.getBoundingBox();
            // A falling shell is not on a block position, so its door anchor is rebuilt from the
            // bounding box centre.
            final BlockPos anchor = TardisExteriorGridOffset.anchorFromCenter(
                    box.getCenter().x,
                    box.getCenter().z,
                    facing,
                    shell.isDiagonal(),
                    shell.gridOffset());
            for (final BlockPos column : restingFootprintColumns(
                    anchor, facing, shell.isDiagonal(), shell.exteriorTypeId(), shell.gridOffset())) {
                // The ground cell is carried when it lies directly under one of the shell's
                // resting columns.
                if (column.below().equals(groundPos)) return true;
            }
        }
        return false;
    }

    private static boolean isUnstableLandingSupport(final BlockGetter level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        if (isFragileBlockState(state)) return true;
        // Cells that need a free cell above count as stable before their height is looked at.
        if (needsFreeCellAbove(level, pos)) return false;
        final double top = surfaceTopWithinCell(level, pos);
        // A partial-height surface, strictly between 0 and 1 like a bottom slab at 0.5, is
        // unstable unless it is an allowed thin cover. Heights of exactly 0 or 1 are not.
        if (top > 0.0
                && top < 1.0
                && !isAllowedThinFloorCover(state)) {
            return true;
        }
        return false;
    }

    public static boolean isThinFloorCoverBlock(final BlockState state) {
        return isThinFloorCoverState(state);
    }

    public static boolean isThinFloorCoverAt(final BlockGetter level, final BlockPos pos) {
        // A slab that completes a full cube with its neighbour half no longer counts as thin
        // cover.
        return isThinFloorCoverState(level.getBlockState(pos))
                && !slabColumnFormsFullBlock(level, pos);
    }

    public static boolean snowCoverNeedsCapping(final BlockState state) {
        // Only the eight-layer stack qualifies, since the layer property stops at eight.
        return state.getBlock() instanceof SnowLayerBlock
                && state.getValue(SnowLayerBlock.LAYERS) > 7;
    }

    /** Caps snow stacks taller than seven layers on the server. */
    public static boolean normalizeSnowCoverAt(final Level level, final BlockPos pos) {
        // Only the server writes. The client always gets false.
        if (level.isClientSide) return false;
        final BlockState state = level.getBlockState(pos);
        if (!snowCoverNeedsCapping(state)) return false;
        // Flag 2 sends the change to clients without notifying neighbours. The result reports
        // whether the block changed.
        return level.setBlock(
                pos,
                state.setValue(SnowLayerBlock.LAYERS, 7),
                2);
    }

    public static void normalizeSnowUnderFootprint(final ServerLevel level,
            final BlockPos doorPos,
            final Direction facing,
            final boolean diagonal,
            final ResourceLocation type,
            final TardisExteriorGridOffset.Offset grid) {
        Set<BlockPos> columns = liftFootprintColumns(doorPos, facing, diagonal, type, grid);
        // With no lift columns, the door column alone is normalized.
        if (columns.isEmpty()) {
            columns = Set.of(doorPos);
        }
        // Each column is normalized at the feet cell and the two cells below, matching the layers
        // scanned under the feet.
        for (final BlockPos column : columns) {
            normalizeSnowCoverAt(level, column);
            normalizeSnowCoverAt(level, column.below());
            normalizeSnowCoverAt(level, column.below(2));
        }
    }

    /** True when a slab, alone or with its neighbour half, completes one full solid cube. */
    public static boolean slabColumnFormsFullBlock(final BlockGetter level, final BlockPos pos) {
        // A bottom slab with a top or double slab above, or a top slab with a bottom or double
        // slab below, forms a full cube. Two stacked bottom slabs do not.
        final BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SlabBlock)) return false;
        final SlabType type = state.getValue(SlabBlock.TYPE);
        if (type == SlabType.DOUBLE) return true;
        if (type == SlabType.BOTTOM && isUpperSlabHalf(level.getBlockState(pos.above()))) {
            return true;
        }
        return type == SlabType.TOP && isLowerSlabHalf(level.getBlockState(pos.below()));
    }

    private static boolean isUpperSlabHalf(final BlockState state) {
        if (!(state.getBlock() instanceof SlabBlock)) {
            return false;
        }
        final SlabType type = state.getValue(SlabBlock.TYPE);
        return type == SlabType.TOP || type == SlabType.DOUBLE;
    }

    private static boolean isLowerSlabHalf(final BlockState state) {
        if (!(state.getBlock() instanceof SlabBlock)) {
            return false;
        }
        final SlabType type = state.getValue(SlabBlock.TYPE);
        return type == SlabType.BOTTOM || type == SlabType.DOUBLE;
    }

    private static boolean isThinFloorCoverState(final BlockState state) {
        return isAllowedThinFloorCover(state);
    }

    /** A proxy cell may be replaced when its collision does not reach into the cell's core. */
    public static boolean proxyCellAllowsBlockReplacement(final BlockGetter level,
            final BlockPos pos,
            final BlockState state) {
        if (!(state.getBlock() instanceof TardisDoorProxyBlock)) return false;
        final VoxelShape local =
                state.getCollisionShape(level, pos, CollisionContext.empty());
        // A proxy without collision is always replaceable.
        if (local.isEmpty()) return true;
        final VoxelShape world =
                local.move(pos.getX(), pos.getY(), pos.getZ());
        return !shellPenetratesCellCore(world, pos.getX(), pos.getY(), pos.getZ());
    }

    /** True when a new block's collision clips solid exterior shell collision. */
    public static boolean placementClipsTardisShell(final Level level,
            final BlockPos pos,
            final BlockState placed) {
        // Exterior and proxy blocks never clip a shell.
        if (placed.getBlock() instanceof TardisExteriorBlock || placed.getBlock() instanceof TardisDoorProxyBlock) {
            return false;
        }
        // Any fluid in the target cell lets the placement through.
        if (!level.getFluidState(pos).isEmpty()) return false;
        final CollisionContext ctx = CollisionContext.empty();
        VoxelShape placedLocal = placed.getCollisionShape(level, pos, ctx);
        // A thin cover without collision is tested by its outline shape instead.
        if (placedLocal.isEmpty() && isThinFloorCoverState(placed)) {
            placedLocal = placed.getShape(level, pos);
        }
        if (placedLocal.isEmpty()) return false;
        final VoxelShape placedWorld = placedLocal.move(pos.getX(), pos.getY(), pos.getZ());
        final boolean fullCube = isFullCubePlacement(placedLocal);
        // Doors are gathered within six blocks horizontally and from 16 below to 8 above. The set
        // keeps each door once even when several proxies lead to it.
        final Set<BlockPos> doors = collectNearbyExteriorDoors(level, pos, 6);
        final BlockState existing = level.getBlockState(pos);
        // A full cube may never replace an exterior cell or a proxy whose collision fills the cell core.
        if (fullCube && existing.getBlock() instanceof TardisExteriorBlock) {
            return true;
        }
        if (fullCube
                && existing.getBlock() instanceof TardisDoorProxyBlock
                && !proxyCellAllowsBlockReplacement(level, pos, existing)) {
            return true;
        }
        // Clearance is checked only after the full-cube replacement rules, so it cannot excuse
        // replacing a shell cell.
        if (hasVerticalClearanceAboveShell(level, pos, doors)) return false;
        final boolean thinCover = !fullCube && isThinFloorCoverState(placed);
        for (final BlockPos doorPos : doors) {
            if (placedBlockClipsRestingShell(
                    level, pos, placedWorld, fullCube, thinCover, doorPos)) {
                return true;
            }
        }
        return false;
    }

    /** True when a cell below the door's Y lies directly under one of the shell's lift columns. */
    private static boolean thinCoverMayPlaceBelowFootprint(final BlockGetter level,
            final BlockPos pos, final BlockPos doorPos) {
        // Only cells strictly below door height qualify.
        if (pos.getY() >= doorPos.getY()) {
            return false;
        }
        final BlockState doorState = level.getBlockState(doorPos);
        // A state without FACING is not a door, so nothing is allowed under it.
        if (!doorState.hasProperty(TardisExteriorBlock.FACING)) {
            return false;
        }
        final Direction facing = doorState.getValue(TardisExteriorBlock.FACING);
        final boolean diagonal = doorState.getValue(TardisExteriorBlock.DIAGONAL);
        final ResourceLocation type = TardisExteriorBlock.exteriorTypeAt(level, doorPos);
        final TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
        for (final BlockPos column : liftFootprintColumns(doorPos, facing, diagonal, type, grid)) {
            if (pos.equals(column.below())) {
                return true;
            }
        }
        return false;
    }

    /** True when the cell is the door or one of the shell's slot cells, shifted by the grid offset. */
    private static boolean cellOccupiesShellSlotGrid(final BlockPos doorPos,
            final BlockPos pos,
            final Direction facing,
            final boolean diagonal,
            final ResourceLocation type,
            final TardisExteriorGridOffset.Offset grid) {
        if (pos.equals(doorPos)) return true;
        final Vec3 shift = grid.world(facing, diagonal);
        // Diagonal shells take their slot cells from the diagonal body map keys. The door cell is
        // also tested with the shift applied.
        if (diagonal) {
            final ShapeBundle b = bundle(type);
            ensureDiagonals(b);
            final Map<BlockPos, VoxelShape> bodyMap = b.diagBody.get(facing);
            if (bodyMap != null) {
                for (final BlockPos off : bodyMap.keySet()) {
                    final BlockPos slotCell = doorPos.offset(off);
                    if (shiftedFootprintContains(pos, slotCell, shift)) return true;
                }
            }
            return shiftedFootprintContains(pos, doorPos, shift);
        }
        final Direction side = facing.getClockWise();
        for (final SlotKey slot : requiredSlots(type)) {
            // The perpendicular offset runs along the clockwise side of the facing, depth runs
            // along the facing, and y runs upward from the door.
            final BlockPos slotCell = doorPos
                    .above(slot.yOffset())
                    .relative(side, slot.perpOffset())
                    .relative(facing, slot.depthOffset());
            if (shiftedFootprintContains(pos, slotCell, shift)) return true;
        }
        return false;
    }

    public static Set<BlockPos> collectNearbyExteriorDoors(final Level level, final BlockPos pos, final int radius) {
        final Set<BlockPos> doors = new HashSet<>();
        final BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; ++dx) {
            for (int dy = -16; dy <= 8; ++dy) {
                for (int dz = -radius; dz <= radius; ++dz) {
                    check.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    final BlockState state = level.getBlockState(check);
                    final BlockPos doorPos;
                    if (state.getBlock() instanceof TardisExteriorBlock) {
                        doorPos = check.immutable();
                    } else if (state.getBlock() instanceof TardisDoorProxyBlock) {
                        // A proxy leads to its owner door and is ignored when that position holds
                        // no exterior block.
                        doorPos = TardisDoorProxyBlock.ownerDoorPos(check, state);
                        if (!(level.getBlockState(doorPos).getBlock() instanceof TardisExteriorBlock)) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                    doors.add(doorPos);
                }
            }
        }
        return doors;
    }

    private static boolean placedBlockClipsRestingShell(final Level level,
            final BlockPos pos,
            final VoxelShape placedWorld,
            final boolean fullCube,
            final boolean thinCover,
            final BlockPos doorPos) {
        final BlockState doorState = level.getBlockState(doorPos);
        final Direction facing = doorState.getValue(TardisExteriorBlock.FACING);
        final boolean diagonal = doorState.getValue(TardisExteriorBlock.DIAGONAL);
        final ResourceLocation type = TardisExteriorBlock.exteriorTypeAt(level, doorPos);
        final TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
        final PanelStates panels = entityPanelStates(
                doorState.getValue(TardisExteriorBlock.OPEN_LEFT),
                doorState.getValue(TardisExteriorBlock.OPEN_RIGHT),
                type);
        final double shellTopY = exteriorShellCollisionTopWorldY(
                level, doorPos, facing, diagonal, type, grid, panels);
        final double placedMinY = placedWorld.bounds().minY;
        // Skip cells above the shell's collision top and blocks whose floor sits near that top.
        if (pos.getY() > Math.floor(shellTopY - 1.0e-4)
                || placedMinY >= shellTopY - 0.25 - 1.0e-4) {
            return false;
        }
        // A thin cover clips only on a slot cell at or above door height, on an exterior cell, or
        // on a proxy whose collision fills the cell core.
        if (thinCover) {
            if (pos.getY() >= doorPos.getY()
                    && cellOccupiesShellSlotGrid(doorPos, pos, facing, diagonal, type, grid)) {
                return true;
            }
            final BlockState existing = level.getBlockState(pos);
            if (existing.getBlock() instanceof TardisExteriorBlock) {
                return true;
            }
            if (existing.getBlock() instanceof TardisDoorProxyBlock
                    && !proxyCellAllowsBlockReplacement(level, pos, existing)) {
                return true;
            }
            return false;
        }
        final boolean insideFootprint = cellWithinRestingFootprintHorizontalBounds(
                doorPos, pos, facing, type, grid);
        for (final VoxelShape part : shellCollisionPartsAt(
                level, doorPos, facing, diagonal, type, grid, panels)) {
            // Parts that do not overlap, or that the placed block sits on or above, never clip.
            if (part.isEmpty() || !Shapes.joinIsNotEmpty(placedWorld, part, BooleanOp.AND)) continue;
            if (placedBlockRestsOnOrAboveShellPart(placedWorld, part)) continue;
            if (!insideFootprint) {
                // Outside the footprint only a part reaching the cell core clips; a full cube must also clip directionally.
                if (shellPenetratesCellCore(part, pos.getX(), pos.getY(), pos.getZ())
                        && (!fullCube
                                || placedBlockDirectionallyClipsShell(placedWorld, part, pos))) {
                    return true;
                }
                continue;
            }
            // Corner and wall-hug relief applies only to non-diagonal shells.
            final boolean cornerCell = !diagonal
                    && isFreshPlacementCornerCell(doorPos, pos, facing, diagonal, type, grid);
            final boolean wallHug = !diagonal
                    && isFreshPlacementWallHugCell(doorPos, pos, facing, diagonal, type, grid);
            if (cornerCell || wallHug) {
                if (shellPenetratesCellCore(part, pos.getX(), pos.getY(), pos.getZ())) {
                    return true;
                }
                if (fullCube
                        && placedBlockDirectionallyClipsShell(placedWorld, part, pos)) {
                    return true;
                }
                continue;
            }
            // A block that is not a full cube and lies inside the footprint is decided by the
            // thin-cover test on the first overlapping part. The remaining parts are not checked.
            if (!fullCube) {
                return thinCoverClipsRestingBodyShell(
                        level, doorPos, pos, placedWorld, facing, diagonal, type, grid);
            }
            // A full cube that overlaps a body part away from the corner and wall-hug cells always
            // clips.
            if (shellPenetratesCellCore(part, pos.getX(), pos.getY(), pos.getZ())) {
                return true;
            }
            if (placedBlockDirectionallyClipsShell(placedWorld, part, pos)) {
                return true;
            }
            return true;
        }
        return false;
    }

    private static boolean thinCoverClipsRestingBodyShell(final BlockGetter level,
            final BlockPos doorPos,
            final BlockPos pos,
            final VoxelShape placedWorld,
            final Direction facing,
            final boolean diagonal,
            final ResourceLocation type,
            final TardisExteriorGridOffset.Offset grid) {
        // A cover directly under a lift column, below door height, is always allowed.
        if (thinCoverMayPlaceBelowFootprint(level, pos, doorPos)) {
            return false;
        }
        if (pos.getY() >= doorPos.getY()
                && cellOccupiesShellSlotGrid(doorPos, pos, facing, diagonal, type, grid)) {
            return true;
        }
        // Otherwise test the resting body collision of the lift column directly above the cover.
        final BlockPos shellColumn = pos.above();
        // Only a cover directly beneath a lift column is tested against the resting body.
        if (!liftFootprintColumns(doorPos, facing, diagonal, type, grid).contains(shellColumn)) {
            return false;
        }
        final double lift = restLift(level, doorPos, facing, diagonal, type, grid);
        final VoxelShape bodyWorld = restingBodyCollisionWorldAt(
                doorPos, shellColumn, facing, diagonal, type, grid, lift);
        if (bodyWorld.isEmpty()) {
            return false;
        }
        if (!Shapes.joinIsNotEmpty(placedWorld, bodyWorld, BooleanOp.AND)) {
            return false;
        }
        // An overlap is tolerated only when the cover rests on or above the body collision.
        return !placedBlockRestsOnOrAboveShellPart(placedWorld, bodyWorld);
    }
}
