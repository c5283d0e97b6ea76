package com.garnelia.gallifreyslegacy.model;

import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class TardisExteriorShapes {

    /**
     * SlotKey.inLimits allows perp and depth offsets of -3..3 and y of 0..7 inclusive, e.g. (-3,
     * 3, 7) passes and (4, 0, 0) fails.
     */
    private static final int PERP_LIMIT = 3;
    private static final int DEPTH_LIMIT = 3;
    private static final int TOP_Y = 7;

    public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
        public boolean inLimits() {
            return Math.abs(perpOffset) <= PERP_LIMIT
                    && Math.abs(depthOffset) <= DEPTH_LIMIT
                    && yOffset >= 0
                    && yOffset <= TOP_Y;
        }
    }

    public record PanelStates(boolean leftClosed, boolean rightClosed, boolean leftOpen, boolean rightOpen) {}

    public record RestingSpan(int maxPerpAbs, int maxDepthAbs, int maxY) {
        /**
         * The larger of the two horizontal extents, e.g. (2, 1, 5) gives 2.
         */
        public int horizontalSpan() {
            return Math.max(maxPerpAbs, maxDepthAbs);
        }
    }

    /**
     * Order matters. Air, replaceable blocks and the shell's own blocks pass first. A slab column
     * forming a full block is rejected before the thin-cover checks can accept it. Then any
     * collision shape confined to the upper or lower half passes.
     */
    public static boolean landingFootprintForeignBlockPermeable(BlockGetter level, BlockPos cell) {
        BlockState state = level.getBlockState(cell);
        if (state.isAir() || state.canBeReplaced()) {
            return true;
        }
        Block block = state.getBlock();
        if (block instanceof TardisExteriorBlock || block instanceof TardisDoorProxyBlock) {
            return true;
        }
        if (slabColumnFormsFullBlock(level, cell)) {
            return false;
        }
        if (isThinFloorCoverAt(level, cell) || isLandingPermeableCollisionBlockForClip(state)) {
            return true;
        }
        if (thinCoverInCell(level, cell, false)) {
            return true;
        }
        VoxelShape shape = state.getCollisionShape(level, cell);
        if (shape.isEmpty()) {
            return true;
        }
        double minY = shape.min(Direction.Axis.Y);
        double maxY = shape.max(Direction.Axis.Y);
        // The 0.4999 and 0.5001 tolerances let half-height shapes at exactly 0.5 pass despite
        // float error. A full block, 0 to 1, fails both tests.
        if (minY >= 0.4999) {
            return true;
        }
        if (maxY <= 0.5001) {
            return true;
        }
        return false;
    }

    /** Blocks the shell may overlap while landing (door proxy, ground cover, grass). */
    public static boolean doorAnchorPassableForLanding(BlockGetter level, BlockPos doorPos) {
        return landingFootprintForeignBlockPermeable(level, doorPos);
    }

    private static boolean doorAnchorReplaceable(BlockGetter level, BlockPos doorPos) {
        return doorAnchorPassableForLanding(level, doorPos);
    }

    /**
     * Only the y = 0 layer is collected. Slots whose collision slice is empty for these panels and
     * this lift are skipped. The set merges columns shared by neighbouring cells.
     */
    private static void collectLandingFootprintCells(Set<BlockPos> out, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels,
            double lift) {
        if (diagonal) {
            for (BlockPos off : diagonalOccupiedCellOffsets(bundle(type), facing, grid, true)) {
                if (off.getY() != 0) {
                    continue;
                }
                VoxelShape slice = diagonalCellCollision(type, facing, off, panels, lift, grid, true);
                if (slice.isEmpty()) {
                    continue;
                }
                BlockPos cell = doorPos.offset(off);
                out.add(cell);
                addShiftedFootprintColumns(out, cell, grid.world(facing, diagonal));
            }
            return;
        }
        // Perp offsets step clockwise of facing and depth offsets step along facing. Facing north,
        // slot (1, 2) is one east and two north of the door.
        Direction side = facing.getClockWise();
        Vec3 shift = grid.world(facing, diagonal);
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0 || !isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            VoxelShape slice = collisionLowered(type, facing, false, panels, slot.perpOffset(), slot.depthOffset(), 0, lift, grid);
            if (slice.isEmpty()) {
                continue;
            }
            BlockPos cell = doorPos.relative(side, slot.perpOffset()).relative(facing, slot.depthOffset());
            out.add(cell);
            addShiftedFootprintColumns(out, cell, shift);
        }
        // Door columns are added even if no slot covers them, but only on the non-diagonal path;
        // the diagonal path returns before this.
        addShiftedFootprintColumns(out, doorPos, shift);
    }

    public static boolean shellGeoClearAt(BlockGetter level, BlockPos doorPos, Direction facing, boolean diagonal,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels, boolean fragileAware) {
        return shellFootprintClearAt(level, doorPos, facing, diagonal, type, grid, panels, fragileAware);
    }

    public static boolean shellFootprintClearAt(BlockGetter level, BlockPos doorPos, Direction facing, boolean diagonal,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels, boolean fragileAware) {
        return shellFootprintClearAt(level, doorPos, facing, diagonal, type, grid, panels, fragileAware, false);
    }

    /**
     * Strict: any non-permeable occupant blocks, and restLift is used.
     */
    public static boolean shellFootprintClearForLocate(BlockGetter level, BlockPos doorPos, Direction facing, boolean diagonal,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels) {
        return shellFootprintClearAt(level, doorPos, facing, diagonal, type, grid, panels, false, true);
    }

    /**
     * Stops at the first blocking cell. fragileAware picks shellRestLift over restLift, which
     * changes the collision slices and so which cells are collected.
     */
    private static boolean shellFootprintClearAt(BlockGetter level, BlockPos doorPos, Direction facing, boolean diagonal,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels, boolean fragileAware,
            boolean strictLocate) {
        if (level == null || !doorAnchorReplaceable(level, doorPos)) {
            return false;
        }
        double lift = fragileAware
                ? shellRestLift(level, doorPos, facing, diagonal, type, grid)
                : restLift(level, doorPos, facing, diagonal, type, grid);
        Set<BlockPos> cells = new HashSet<>();
        collectLandingFootprintCells(cells, doorPos, facing, diagonal, type, grid, panels, lift);
        for (BlockPos cell : cells) {
            if (foreignBlockBlocksLandingFootprint(level, cell, doorPos, facing, diagonal, type, grid, strictLocate)) {
                return false;
            }
        }
        return true;
    }

    private static boolean foreignBlockBlocksLandingFootprint(BlockGetter level, BlockPos cell, BlockPos doorPos,
            Direction facing, boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        return foreignBlockBlocksLandingFootprint(level, cell, doorPos, facing, diagonal, type, grid, false);
    }

    /**
     * The order of checks matters. Empty or permeable cells never block. In strict-locate mode
     * every other occupant blocks, with no wall-hug allowance. Otherwise only cells at the outer
     * edge of the resting footprint may be hugged.
     */
    private static boolean foreignBlockBlocksLandingFootprint(BlockGetter level, BlockPos cell, BlockPos doorPos,
            Direction facing, boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid,
            boolean strictLocate) {
        if (!foreignBlockOccupiesShellCell(level, cell)) {
            return false;
        }
        if (landingFootprintForeignBlockPermeable(level, cell)) {
            return false;
        }
        if (strictLocate) {
            return true;
        }
        if (diagonal) {
            return !diagonalFootprintWallHugCell(level, cell, doorPos, facing, type, grid);
        }
        int[] perpDepth = restingPerpDepthForFootprintCell(doorPos, cell, facing, type, grid);
        // A cell not mapped to any resting slot column always blocks.
        if (perpDepth == null) {
            return true;
        }
        RestingSpan span = restingFootprintSpan(type, facing, false, grid);
        int minDepth = minRestingDepthOffset(type, facing);
        int perp = perpDepth[0];
        int depth = perpDepth[1];
        // The depth test runs before the edge tests, so the front row always blocks. Example:
        // maxPerpAbs 1, maxDepthAbs 2, minDepth 0 gives (1, 1) allowed, (0, 1) blocked and (1, 0)
        // blocked.
        if (depth <= minDepth) {
            return true;
        }
        if (Math.abs(perp) >= span.maxPerpAbs()) {
            return false;
        }
        if (depth >= span.maxDepthAbs()) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0, not Integer.MAX_VALUE, when the type has no resting slot on the ground layer.
     */
    private static int minRestingDepthOffset(ResourceLocation type, Direction facing) {
        int min = Integer.MAX_VALUE;
        boolean any = false;
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0 || !isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            min = Math.min(min, slot.depthOffset());
            any = true;
        }
        return any ? min : 0;
    }

    /**
     * Returns {perp, depth} for the resting slot whose shifted columns contain the cell, or null.
     * Door columns are tested first, so they map to {0, 0} even when a slot also covers them.
     * Among slots, the first in requiredSlots order wins.
     */
    @Nullable
    private static int[] restingPerpDepthForFootprintCell(BlockPos doorPos, BlockPos cell, Direction facing,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        Vec3 shift = grid.world(facing, false);
        Set<BlockPos> doorColumns = new HashSet<>();
        addShiftedFootprintColumns(doorColumns, doorPos, shift);
        if (doorColumns.contains(cell)) {
            return new int[] { 0, 0 };
        }
        Direction side = facing.getClockWise();
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0 || !isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            BlockPos slotCell = doorPos.relative(side, slot.perpOffset()).relative(facing, slot.depthOffset());
            Set<BlockPos> columns = new HashSet<>();
            addShiftedFootprintColumns(columns, slotCell, shift);
            if (columns.contains(cell)) {
                return new int[] { slot.perpOffset(), slot.depthOffset() };
            }
        }
        return null;
    }

    private record DiagonalRestingExtent(int minDepth, int maxDepth, int maxPerpAbs) {}

    /**
     * Computed around BlockPos.ZERO, so the extents are offsets relative to the door. With no
     * ground-layer columns they are all 0.
     */
    private static DiagonalRestingExtent diagonalRestingExtent(ResourceLocation type, Direction facing,
            TardisExteriorGridOffset.Offset grid) {
        int minDepth = Integer.MAX_VALUE;
        int maxDepth = Integer.MIN_VALUE;
        int maxPerpAbs = 0;
        boolean any = false;
        for (BlockPos column : restingFootprintColumns(BlockPos.ZERO, facing, true, type, grid)) {
            SlotKey key = slotKeyForColumn(BlockPos.ZERO, column, facing);
            if (key.yOffset() != 0) {
                continue;
            }
            int perp = key.perpOffset();
            int depth = key.depthOffset();
            minDepth = Math.min(minDepth, depth);
            maxDepth = Math.max(maxDepth, depth);
            maxPerpAbs = Math.max(maxPerpAbs, Math.abs(perp));
            any = true;
        }
        if (!any) {
            return new DiagonalRestingExtent(0, 0, 0);
        }
        return new DiagonalRestingExtent(minDepth, maxDepth, maxPerpAbs);
    }

    /**
     * A diagonal cell is a wall hug only on the ground layer and behind the front row. It must
     * then be at the widest perp extent or at the deepest row.
     */
    private static boolean diagonalFootprintWallHugCell(BlockGetter level, BlockPos cell, BlockPos doorPos,
            Direction facing, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        SlotKey key = slotKeyForColumn(doorPos, cell, facing);
        if (key.yOffset() != 0) {
            return false;
        }
        DiagonalRestingExtent extent = diagonalRestingExtent(type, facing, grid);
        int perp = key.perpOffset();
        int depth = key.depthOffset();
        if (depth <= extent.minDepth()) {
            return false;
        }
        if (Math.abs(perp) >= extent.maxPerpAbs()) {
            return true;
        }
        return depth >= extent.maxDepth();
    }

    /** Counts foreign blocks that block the landing footprint; Integer.MAX_VALUE when the door anchor is blocked. */
    public static int countBlockingLandingFootprintCells(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels,
            boolean fragileAware) {
        // The Integer.MAX_VALUE result ranks an unusable anchor below any real count in
        // resolveLandingPlacement.
        if (level == null || !doorAnchorReplaceable(level, doorPos)) {
            return Integer.MAX_VALUE;
        }
        double lift = fragileAware
                ? shellRestLift(level, doorPos, facing, diagonal, type, grid)
                : restLift(level, doorPos, facing, diagonal, type, grid);
        Set<BlockPos> cells = new HashSet<>();
        collectLandingFootprintCells(cells, doorPos, facing, diagonal, type, grid, panels, lift);
        int blocks = 0;
        for (BlockPos cell : cells) {
            if (foreignBlockBlocksLandingFootprint(level, cell, doorPos, facing, diagonal, type, grid)) {
                blocks++;
            }
        }
        return blocks;
    }

    /**
     * Counts occupied cells that do not block. Permeable occupants such as ground cover count too,
     * since they are occupied but never blocking. Always uses shellRestLift.
     */
    public static int countWallHugLandingFootprintCells(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels) {
        if (level == null) {
            return 0;
        }
        double lift = shellRestLift(level, doorPos, facing, diagonal, type, grid);
        Set<BlockPos> cells = new HashSet<>();
        collectLandingFootprintCells(cells, doorPos, facing, diagonal, type, grid, panels, lift);
        int hugs = 0;
        for (BlockPos cell : cells) {
            if (!foreignBlockOccupiesShellCell(level, cell)) {
                continue;
            }
            if (foreignBlockBlocksLandingFootprint(level, cell, doorPos, facing, diagonal, type, grid)) {
                continue;
            }
            hugs++;
        }
        return hugs;
    }

    /**
     * Two passes over the 7 x 7 = 49 offset steps 0..6. The first finds the lowest block count.
     * The second ranks only candidates at that minimum: fewer blocks, then more wall hugs, then a
     * shell center closer to (centerX, centerZ).
     */
    public static TardisExteriorGridOffset.ResolvedPlacement resolveLandingPlacement(BlockGetter level, BlockPos doorPos,
            Direction facing, boolean diagonal, ResourceLocation type, PanelStates panels,
            TardisExteriorGridOffset.Offset preferOffset, double centerX, double centerZ) {
        TardisExteriorGridOffset.Offset aimOffset = TardisExteriorGridOffset.offsetForSnappedCenterOnAnchor(doorPos, facing, diagonal, centerX, centerZ, preferOffset);
        int minBlocks = Integer.MAX_VALUE;
        for (int p = 0; p <= 6; p++) {
            for (int d = 0; d <= 6; d++) {
                TardisExteriorGridOffset.Offset candidate = TardisExteriorGridOffset.fromSteps(p, d);
                minBlocks = Math.min(minBlocks, countBlockingLandingFootprintCells(level, doorPos, facing, diagonal, type, candidate, panels, true));
            }
        }
        // The search starts from the aimed offset even if it blocks more. Any candidate at the
        // minimum count then wins on blocks < bestBlocks. If every candidate returns
        // Integer.MAX_VALUE, the aim is kept unless a closer one ties.
        TardisExteriorGridOffset.Offset best = aimOffset;
        int bestBlocks = countBlockingLandingFootprintCells(level, doorPos, facing, diagonal, type, best, panels, true);
        int bestHugs = countWallHugLandingFootprintCells(level, doorPos, facing, diagonal, type, best, panels);
        double bestDist = distSqXZ(TardisExteriorGridOffset.shellCenter(doorPos, facing, diagonal, best), centerX, centerZ);
        for (int p = 0; p <= 6; p++) {
            for (int d = 0; d <= 6; d++) {
                TardisExteriorGridOffset.Offset candidate = TardisExteriorGridOffset.fromSteps(p, d);
                int blocks = countBlockingLandingFootprintCells(level, doorPos, facing, diagonal, type, candidate, panels, true);
                if (blocks > minBlocks) {
                    continue;
                }
                int hugs = countWallHugLandingFootprintCells(level, doorPos, facing, diagonal, type, candidate, panels);
                double dist = distSqXZ(TardisExteriorGridOffset.shellCenter(doorPos, facing, diagonal, candidate), centerX, centerZ);
                boolean better = blocks < bestBlocks
                        || (blocks == bestBlocks && hugs > bestHugs)
                        || (blocks == bestBlocks && hugs == bestHugs && dist + 1.0e-8 < bestDist);
                // preferOffset takes a tie when it is within 0.00025 squared distance of the best,
                // which is about 0.0158 blocks.
                boolean preferTie = blocks == bestBlocks && hugs == bestHugs
                        && candidate.equals(preferOffset)
                        && dist <= bestDist + 0.00025;
                if (better || preferTie) {
                    bestBlocks = blocks;
                    bestHugs = hugs;
                    bestDist = dist;
                    best = candidate;
                }
            }
        }
        // Only the offset is resolved; the anchor is always the given doorPos.
        return new TardisExteriorGridOffset.ResolvedPlacement(doorPos, best);
    }

    private static double landingPlacementDistSq(double centerX, double centerZ, Direction facing, boolean diagonal,
            TardisExteriorGridOffset.ResolvedPlacement candidate, TardisExteriorGridOffset.ResolvedPlacement preferred) {
        Vec3 center = TardisExteriorGridOffset.shellCenter(candidate.anchor(), facing, diagonal, candidate.offset());
        double dist = distSqXZ(center, centerX, centerZ);
        if (!candidate.offset().equals(preferred.offset())) {
            // These are squared-distance penalties: 0.1225 is 0.35 squared for a different offset,
            // 0.0625 is 0.25 squared for a different anchor.
            dist += 0.1225;
        }
        if (!candidate.anchor().equals(preferred.anchor())) {
            dist += 0.25 * 0.25;
        }
        return dist;
    }

    /**
     * Clear test for placing a shell fresh: the anchor, its support, the resting footprint and the shell volume
     * must all pass.
     */
    public static boolean shellClearForFreshPlacement(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        PanelStates panels = entityPanelStates(false, false, type);
        // Checks run from cheapest to most costly and stop at the first failure, so the volume
        // scan runs only when everything else passes.
        return freshPlacementAnchorClear(level, doorPos)
                && freshPlacementSupported(level, doorPos, facing, diagonal, type, grid)
                && freshPlacementFootprintClear(level, doorPos, facing, diagonal, type, grid, panels)
                && freshPlacementShellVolumeClear(level, doorPos, facing, diagonal, type, grid, panels);
    }

    /**
     * Stricter than the landing anchor test: thin floor cover at the anchor rejects, and the
     * shell's own blocks are not accepted.
     */
    private static boolean freshPlacementAnchorClear(BlockGetter level, BlockPos doorPos) {
        if (level == null) {
            return false;
        }
        if (isThinFloorCoverAt(level, doorPos)) {
            return false;
        }
        BlockState state = level.getBlockState(doorPos);
        return state.isAir() || state.canBeReplaced();
    }

    private static boolean freshPlacementSupported(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        if (level == null) {
            return false;
        }
        BlockPos center = restingFootprintCenterCell(doorPos, facing, diagonal, type, grid);
        // Support is needed under the door column or under the footprint's center cell before any
        // finer test.
        if (!columnHasParkingSupport(level, doorPos) && !columnHasParkingSupport(level, center)) {
            return false;
        }
        // On thin cover, one supported footprint column is enough and the full parking analysis is
        // skipped.
        if (footprintRestsOnThinCover(level, doorPos, facing, diagonal, type, grid)) {
            for (BlockPos column : restingFootprintColumns(doorPos, facing, diagonal, type, grid)) {
                if (columnHasParkingSupport(level, column)) {
                    return true;
                }
            }
            return columnHasParkingSupport(level, doorPos) || columnHasParkingSupport(level, center);
        }
        // Thin cover directly under the anchor also skips the parking analysis.
        if (shellRestsOnThinCover(level, doorPos.below())) {
            return true;
        }
        return analyzeParkingFootprint(level, doorPos, facing, diagonal, type, grid).parkable();
    }

    /**
     * Coarse cell overlap for place — voxel contact is allowed; deep interior penetration and substantial clips are not.
     */
    private static boolean freshPlacementFootprintClear(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels) {
        if (level == null) {
            return false;
        }
        double lift = restLift(level, doorPos, facing, diagonal, type, grid);
        Set<BlockPos> cells = new HashSet<>();
        collectLandingFootprintCells(cells, doorPos, facing, diagonal, type, grid, panels, lift);
        for (BlockPos cell : cells) {
            if (freshPlacementFootprintCellBlocked(level, cell, doorPos, facing, diagonal, type, grid, panels)) {
                return false;
            }
        }
        return true;
    }

    private static boolean freshPlacementFootprintCellBlocked(BlockGetter level, BlockPos cell, BlockPos doorPos,
            Direction facing, boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid,
            PanelStates panels) {
        if (!freshPlacementForeignCellBlocks(level, cell)) {
            return false;
        }
        // Without sliver contact, any blocking foreign block in a footprint cell rejects. With it,
        // a shell part must reach the cell core or substantially clip the block. The core test is
        // waived for corner and roof-cap cells.
        if (!freshPlacementAllowsSliverContact(level, doorPos, cell, facing, diagonal, type, grid)) {
            return true;
        }
        boolean cornerCell = isFreshPlacementCornerCell(doorPos, cell, facing, diagonal, type, grid);
        boolean roofCapCell = freshPlacementRoofContactCell(level, doorPos, cell, facing, diagonal, type, grid);
        List<VoxelShape> parts = shellCollisionPartsAt(level, doorPos, facing, diagonal, type, grid, panels);
        int x = cell.getX();
        int y = cell.getY();
        int z = cell.getZ();
        for (VoxelShape part : parts) {
            if (!cornerCell && !roofCapCell && shellPenetratesCellCore(part, x, y, z)) {
                return true;
            }
            if (shellGeoSubstantiallyClipsForeignBlock(level, part, x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the cells the shell collision covers up to the roof cap, outside the resting footprint,
     * for foreign blocks the shell clips.
     */
    private static boolean freshPlacementShellVolumeClear(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels) {
        if (level == null) {
            return false;
        }
        List<VoxelShape> parts = shellCollisionPartsAt(level, doorPos, facing, diagonal, type, grid, panels);
        double lift = restLift(level, doorPos, facing, diagonal, type, grid);
        Set<BlockPos> footprintCells = new HashSet<>();
        collectLandingFootprintCells(footprintCells, doorPos, facing, diagonal, type, grid, panels, lift);
        int roofCapY = freshPlacementCollisionRoofCellY(level, doorPos, facing, diagonal, type, grid);
        // One mutable position is reused for every probe. Lookups in footprintCells compare by
        // coordinates, so this works, but the instance must never be stored.
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (VoxelShape part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            // A single-element array, because the lambda cannot assign a captured local. Once set,
            // later boxes return at once, since forAllBoxes itself cannot be stopped early.
            boolean[] blocked = new boolean[] { false };
            part.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
                if (blocked[0]) {
                    return;
                }
                int x0 = Mth.floor(minX);
                int y0 = Mth.floor(minY);
                int z0 = Mth.floor(minZ);
                // Subtracting 1e-4 keeps a box that ends exactly on a block boundary out of the
                // next cell: a box from x 2.0 to 3.0 gives x0 = 2 and x1 = floor(2.9999) = 2, so
                // one cell, not two.
                int x1 = Mth.floor(maxX - 1.0e-4);
                int y1 = Mth.floor(maxY - 1.0e-4);
                int z1 = Mth.floor(maxZ - 1.0e-4);
                for (int x = x0; x <= x1; x++) {
                    for (int y = y0; y <= y1; y++) {
                        for (int z = z0; z <= z1; z++) {
                            // Cells above the roof cap are ignored. Footprint cells are skipped
                            // because the footprint check already judged them. So are cells the
                            // box bounds reach but the shape itself misses.
                            if (y > roofCapY) {
                                continue;
                            }
                            cell.set(x, y, z);
                            if (footprintCells.contains(cell)) {
                                continue;
                            }
                            if (!shellShapeIntersectsCell(part, x, y, z)) {
                                continue;
                            }
                            if (!freshPlacementForeignCellBlocks(level, cell)) {
                                continue;
                            }
                            if (freshPlacementShellClipsForeignCell(part, level, x, y, z, doorPos, facing, diagonal, type, grid)) {
                                blocked[0] = true;
                                return;
                            }
                        }
                    }
                }
            });
            if (blocked[0]) {
                return false;
            }
        }
        return true;
    }

}
