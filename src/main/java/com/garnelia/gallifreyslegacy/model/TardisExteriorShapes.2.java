package com.garnelia.gallifreyslegacy.model;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorInserterBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorPortalFrameBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class TardisExteriorShapes {

    public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
        /**
         * Whether this slot lies within the supported shell raster: at most 3 cells
         * sideways or in depth, and 0 to 7 cells up.
         */
        public boolean inLimits() {
            // This allows a 7 x 7 footprint, 8 cells high: 392 possible slots.
            return Math.abs(perpOffset) <= 3
                    && Math.abs(depthOffset) <= 3
                    && yOffset >= 0 && yOffset <= 7;
        }
    }

    public static final ResourceLocation DEFAULT_TYPE = TardisMod.id("exteriors/factory");

    public record PanelStates(boolean leftClosed, boolean rightClosed, boolean leftOpen, boolean rightOpen) {
    }

    /**
     * The seam between the shell's shut left and right door leaves along its door axis,
     * and the width of the narrower leaf. NONE means there is no usable fully shut
     * two-leaf geometry.
     */
    public record DoorSeam(double offset, double narrowerLeafWidth) {
        public static final DoorSeam NONE = new DoorSeam(0, 0);
    }

    /**
     * Which door leaves the shell's geo has. Both present is the usual double door.
     */
    public record DoorLeafPresence(boolean left, boolean right) {
        public static final DoorLeafPresence BOTH = new DoorLeafPresence(true, true);

        /** True when exactly one of the two leaves is present. */
        public boolean isSingle() {
            // False when neither leaf is present.
            return left != right;
        }
    }

    public record FootprintCenter(double perp, double depth) {
    }

    public static PanelStates shutPanelStates(ResourceLocation type) {
        DoorLeafPresence p = doorLeafPresence(type);
        // The closed flags mirror leaf presence, so a single-leaf shell reports only its present
        // leaf as closed.
        return new PanelStates(p.left(), p.right(), false, false);
    }

    /**
     * Panels used for the shell's collision: body only while the doorway is passable,
     * otherwise the live panels.
     */
    public static PanelStates exteriorShellCollisionPanels(PanelStates live, ResourceLocation type) {
        // While the doorway is passable, the door leaves drop out of collision and only the body
        // blocks.
        if (isDoorwayPassable(live, type)) {
            return materialisedOpenShellPanels();
        }
        return live;
    }

    public static PanelStates materialisedOpenShellPanels() {
        return SHELL_BODY_ONLY_PANELS;
    }

    private static final PanelStates SHELL_BODY_ONLY_PANELS;

    /**
     * Body-only collision for a proxy cell while the doorway is passable; null when it is not.
     */
    @Nullable
    public static VoxelShape materialisedOpenDoorProxyCollision(ResourceLocation type, Direction facing,
            boolean shellDiagonal, PanelStates livePanels, int perp, int depth, int y,
            BlockPos diagonalCellOffset, double lift, TardisExteriorGridOffset.Offset grid) {
        // Returns null whenever the doorway is not passable. Otherwise the body-only panels are
        // used for both the diagonal and straight paths.
        if (!isDoorwayPassable(livePanels, type)) {
            return null;
        }
        PanelStates bodyOnly = SHELL_BODY_ONLY_PANELS;
        if (shellDiagonal) {
            return diagonalCellCollision(type, facing, diagonalCellOffset, bodyOnly, lift, grid, true);
        }
        return exteriorProxyCollision(type, facing, false, bodyOnly, perp, depth, y, lift, grid);
    }

    public static BlockState applyDoorOpenBoth(BlockState state, boolean open, TardisExteriorShapes.DoorLeafPresence leaves) {
        // A leaf the shell does not have is always written as not open, whatever is requested.
        return state
                .setValue(TardisExteriorBlock.OPEN_LEFT, leaves.left() && open)
                .setValue(TardisExteriorBlock.OPEN_RIGHT, leaves.right() && open);
    }

    public static BlockState applyDoorOpenLeaf(BlockState state, boolean isLeftBone, boolean open, TardisExteriorShapes.DoorLeafPresence leaves) {
        if (isLeftBone) {
            // Asking to move an absent leaf never touches the other leaf. It only clears the flags
            // of absent leaves.
            if (!leaves.left()) {
                return normalizeAbsentDoorFlags(state, leaves);
            }
            return state.setValue(TardisExteriorBlock.OPEN_LEFT, open);
        }
        if (!leaves.right()) {
            return normalizeAbsentDoorFlags(state, leaves);
        }
        return state.setValue(TardisExteriorBlock.OPEN_RIGHT, open);
    }

    public static BlockState normalizeAbsentDoorFlags(BlockState state, TardisExteriorShapes.DoorLeafPresence leaves) {
        BlockState s = state;
        if (!leaves.left()) {
            s = s.setValue(TardisExteriorBlock.OPEN_LEFT, false);
        }
        if (!leaves.right()) {
            s = s.setValue(TardisExteriorBlock.OPEN_RIGHT, false);
        }
        return s;
    }

    /**
     * The seam where the closed shell's two door leaves meet, measured along the shell's
     * door axis from the fully shut leaf collision boxes. NONE when either shut leaf
     * shape is missing or empty.
     */
    public static DoorSeam doorSeam(ResourceLocation type, Direction facing) {
        ShapeBundle b = bundle(type);
        VoxelShape l = b.fullClosedLeft.get(facing);
        VoxelShape r = b.fullClosedRight.get(facing);
        if (l == null || r == null || l.isEmpty() || r.isEmpty()) {
            return DoorSeam.NONE;
        }
        double[] lr = rightAxisRange(l.bounds(), facing);
        double[] rr = rightAxisRange(r.bounds(), facing);
        double lWidth = lr[1] - lr[0];
        double rWidth = rr[1] - rr[0];
        // The seam lies midway between the lower leaf's upper edge and the other leaf's lower edge.
        boolean leftIsLower = lr[0] + lr[1] <= rr[0] + rr[1];
        double seam = leftIsLower ? (lr[1] + rr[0]) / 2.0 : (rr[1] + lr[0]) / 2.0;
        return new DoorSeam(seam, Math.min(lWidth, rWidth));
    }

    /** Extent of the box along {@code facing}'s right axis, relative to the cell centre. */
    private static double[] rightAxisRange(AABB box, Direction facing) {
        Direction right = facing.getCounterClockWise();
        // Subtracting 0.5 centres the cell before projecting on the axis. min/max reorder the ends
        // because the step can be negative: facing north, right is WEST (step x -1), and box x
        // 0.2..0.6 maps to [-0.1, 0.3].
        double a = (box.minX - 0.5) * right.getStepX() + (box.minZ - 0.5) * right.getStepZ();
        double c = (box.maxX - 0.5) * right.getStepX() + (box.maxZ - 0.5) * right.getStepZ();
        return new double[] {Math.min(a, c), Math.max(a, c)};
    }

    /**
     * Rest lift for the block at {@code pos}, choosing facing and geometry from the
     * block found there; falls back to the default type facing north.
     */
    public static double restLift(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return 0;
        }
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        // The block type is checked in this order. Anything else, air included, uses the default
        // type facing north with no diagonal and no grid offset.
        if (block instanceof TardisExteriorBlock
                && state.hasProperty(TardisExteriorBlock.FACING)) {
            return restLift(
                    level,
                    pos,
                    state.getValue(TardisExteriorBlock.FACING),
                    state.getValue(TardisExteriorBlock.DIAGONAL),
                    TardisExteriorBlock.exteriorTypeAt(level, pos),
                    TardisExteriorBlock.gridOffset(state));
        }
        if (block instanceof TardisInteriorDoorBlock
                && state.hasProperty(TardisInteriorDoorBlock.FACING)) {
            // An interior door without its block entity falls back to the generic door geo.
            ResourceLocation geo = level.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity door
                    ? door.geoVariant() : TardisInteriorDoorBlock.geoType();
            return interiorDoorRestLift(level, pos, state.getValue(TardisInteriorDoorBlock.FACING), geo);
        }
        if (block instanceof TardisDoorInserterBlock
                && state.hasProperty(TardisDoorInserterBlock.FACING)) {
            // An inserter without an ALIGN property uses alignment 0.
            int align = state.hasProperty(TardisDoorInserterBlock.ALIGN)
                    ? state.getValue(TardisDoorInserterBlock.ALIGN)
                    : 0;
            ResourceLocation geo = TardisDoorsGeoComposer.interiorVariantId(
                    TardisInteriorDoorBlock.geoType(), DEFAULT_TYPE, align);
            return interiorDoorRestLift(level, pos, state.getValue(TardisDoorInserterBlock.FACING), geo);
        }
        if (block instanceof TardisInteriorPortalFrameBlock
                && state.hasProperty(TardisInteriorPortalFrameBlock.FACING)) {
            return interiorDoorRestLift(level, pos,
                state.getValue(TardisInteriorPortalFrameBlock.FACING),
                TardisInteriorDoorBlock.geoType());
        }
        return restLift(level, pos, Direction.NORTH, false, DEFAULT_TYPE, TardisExteriorGridOffset.Offset.ZERO);
    }

    /**
     * Rest lift of an interior door, inserter or portal frame, using its geo with no
     * diagonal and no grid offset.
     */
    public static double interiorDoorRestLift(BlockGetter level, BlockPos doorPos, Direction facing,
            ResourceLocation geo) {
        return restLift(level, doorPos, facing, false, geo, TardisExteriorGridOffset.Offset.ZERO);
    }

    /**
     * Rest lift of the shell base, surveying with fragile ground taken into account.
     */
    public static double shellRestLift(BlockGetter level, BlockPos doorPos,
            Direction facing, boolean diagonal, ResourceLocation type,
            TardisExteriorGridOffset.Offset grid) {
        return restLift(level, doorPos, facing, diagonal, type, grid, true);
    }

    /**
     * Lift from sampled surface heights under the footprint: the highest surface above
     * the cell below the door sets the lift; NaN samples are skipped.
     */
    public static double restLiftFromColumnSurfaces(int doorY, double... surfaceWorldYs) {
        double maxSurface = Double.NEGATIVE_INFINITY;
        boolean any = false;
        for (double surfaceY : surfaceWorldYs) {
            // Same rule as the block survey. With doorY 64, samples {63.5, NaN, 62.0} skip NaN and
            // 62.0 and give a lift of 0.5. Empty input or all samples skipped gives 0.
            if (Double.isNaN(surfaceY) || surfaceY <= doorY - 1.0 + 1.0E-4) {
                continue;
            }
            maxSurface = Math.max(maxSurface, surfaceY);
            any = true;
        }
        if (!any) {
            return 0;
        }
        return clampRestLift(doorY - maxSurface);
    }

    public static double clampRestLift(double lift) {
        // Anything below 1.0E-4, negative values included, becomes 0, and the result never exceeds
        // 1.5 blocks.
        if (lift < 1.0E-4) {
            return 0;
        }
        return Math.min(lift, 1.5);
    }

    /**
     * Keeps the current lift when the computed one is lower and the footprint is not
     * directly supported; lowering requires direct support.
     */
    public static double holdRestLiftWhenSupportLost(double currentLift,
            double computedLift, boolean directlySupported) {
        // Raising is always accepted. Without direct support, a drop larger than 1.0E-4 is
        // refused: current 0.5, computed 0.2 keeps 0.5. Drops within the tolerance still apply.
        if (!directlySupported && computedLift < currentLift - 1.0E-4) {
            return currentLift;
        }
        return computedLift;
    }

    public static double snowLayerSurfaceTop(int layers) {
        // Layers are clamped to 0..7, so the top is always below a full block. 3 layers gives
        // 0.375; 8 or more gives 0.875; negative counts give 0.
        int capped = Math.min(Math.max(layers, 0), 7);
        return capped / 8.0;
    }

    public static double restLift(BlockGetter level, BlockPos doorPos,
                                  Direction facing, boolean diagonal,
                                  ResourceLocation type,
                                  TardisExteriorGridOffset.Offset grid) {
        return restLift(level, doorPos, facing, diagonal, type, grid, false);
    }

    /**
     * @param fragileAware whether fragile ground is ignored as support during the survey
     */
    private static double restLift(BlockGetter level, BlockPos doorPos,
                                   Direction facing, boolean diagonal,
                                   ResourceLocation type,
                                   TardisExteriorGridOffset.Offset grid,
                                   boolean fragileAware) {
        if (level == null || doorPos == null) {
            return 0;
        }
        // A call made while another rest-lift survey is still running returns 0 instead of
        // surveying again, so nested lookups cannot recurse. The end call sits in the finally
        // block so a survey that throws does not leave later calls stuck returning 0.
        if (isComputingRestLift()) {
            return 0;
        }
        beginRestLiftComputation();
        try {
            // Only columns under the body's resting footprint are surveyed.
            Set<BlockPos> columns = liftFootprintColumns(doorPos, facing, diagonal, type, grid);
            // An empty footprint still surveys the door's own column. groundCellAffectsRestLift
            // and footprintRestsOnThinCover use the same fallback, so change detection keeps
            // matching the survey.
            if (columns.isEmpty()) {
                columns = Set.of(doorPos);
            }
            double maxSurface = Double.NEGATIVE_INFINITY;
            boolean any = false;
            for (BlockPos column : columns) {
                // A foreign solid block in the shell cell gives no support unless it is thin cover.
                if (foreignBlockOccupiesShellCell(level, column)
                        && !thinCoverInCell(level, column, fragileAware)) {
                    continue;
                }
                double surfaceY = surfaceYForRestingColumn(level, column, fragileAware);
                // surfaceYForRestingColumn returns the floor of the cell below (column Y - 1) when
                // it finds no support, so any surface not clearly above that floor is skipped. For
                // example, with the column at 64, a result of 63.0 is ignored and a slab top at
                // 63.5 counts.
                if (surfaceY <= column.getY() - 1.0 + 1.0E-4) {
                    continue;
                }
                maxSurface = Math.max(maxSurface, surfaceY);
                any = true;
            }
            if (!any) {
                return 0;
            }
            // Lift is the door's Y minus the highest supporting surface. For example, door at 64
            // and surface 63.5 gives a lift of 0.5. A surface inside the shell cell, such as
            // 64.125, gives a negative value that clamps to 0.
            return clampRestLift(doorPos.getY() - maxSurface);
        } finally {
            endRestLiftComputation();
        }
    }

    /**
     * True when a change at {@code groundPos} could change the rest lift: it lies in a
     * footprint column or up to two cells below one, or is thin cover supporting a body column.
     */
    public static boolean groundCellAffectsRestLift(BlockGetter level, BlockPos doorPos,
            BlockPos groundPos, Direction facing, boolean diagonal, ResourceLocation type,
            TardisExteriorGridOffset.Offset grid) {
        Set<BlockPos> columns = liftFootprintColumns(doorPos, facing, diagonal, type, grid);
        if (columns.isEmpty()) {
            columns = Set.of(doorPos);
        }
        for (BlockPos column : columns) {
            // Two cells down matches the deepest cell surfaceYForRestingColumn inspects
            // (below(2)). Changes further down cannot alter the result.
            if (groundPos.equals(column)
                    || groundPos.equals(column.below())
                    || groundPos.equals(column.below(2))) {
                return true;
            }
            if (thinCoverSupportsBodyColumn(level, doorPos, column, groundPos, facing, diagonal, type, grid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether thin cover at {@code thinPos}, in the shell cell or the cell below it,
     * supports a body-resting column.
     */
    public static boolean thinCoverSupportsBodyColumn(BlockGetter level, BlockPos doorPos,
            BlockPos shellCell, BlockPos thinPos, Direction facing, boolean diagonal,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        if (!columnCarriesBodyRestingGeometry(doorPos, shellCell, facing, diagonal, type, grid)) {
            return false;
        }
        // Only thin cover in the shell cell itself or directly under it can support the column.
        if (!thinPos.equals(shellCell) && !thinPos.equals(shellCell.below())) {
            return false;
        }
        return thinCoverInCell(level, thinPos, false)
                || shellRestsOnThinCover(level, thinPos);
    }

    /** True when any body column rests on thin cover in its cell or the cell below. */
    public static boolean footprintRestsOnThinCover(BlockGetter level, BlockPos doorPos,
                                                    Direction facing, boolean diagonal,
                                                    ResourceLocation type,
                                                    TardisExteriorGridOffset.Offset grid) {
        Set<BlockPos> columns = liftFootprintColumns(doorPos, facing, diagonal, type, grid);
        if (columns.isEmpty()) {
            columns = Set.of(doorPos);
        }
        for (BlockPos column : columns) {
            if (thinCoverInCell(level, column, false) || shellRestsOnThinCover(level, column.below())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Columns under the body's resting footprint, narrowed to those carrying body
     * geometry when any do.
     */
    public static Set<BlockPos> liftFootprintColumns(BlockPos doorPos, Direction facing,
                                                     boolean diagonal, ResourceLocation type,
                                                     TardisExteriorGridOffset.Offset grid) {
        return filterLiftBaseColumns(
            collectLiftFootprintColumns(doorPos, facing, diagonal, type, grid),
            doorPos, facing, diagonal, type, grid);
    }

    private static Set<BlockPos> collectLiftFootprintColumns(BlockPos doorPos, Direction facing,
                                                     boolean diagonal, ResourceLocation type,
                                                     TardisExteriorGridOffset.Offset grid) {
        Set<BlockPos> columns = new java.util.HashSet<>();
        Vec3 shift = grid.world(facing, diagonal);
        if (diagonal) {
            ShapeBundle b = bundle(type);
            ensureDiagonals(b);
            Map<BlockPos, VoxelShape> bodyMap = b.diagBody.get(facing);
            if (bodyMap != null) {
                for (Map.Entry<BlockPos, VoxelShape> entry : bodyMap.entrySet()) {
                    BlockPos off = entry.getKey();
                    // Only diagonal body pieces at the base layer whose shape reaches the cell
                    // floor define where the shell rests. ensureDiagonals must run first so
                    // diagBody is filled.
                    if (off.getY() != 0 || !shapeTouchesCellFloor(entry.getValue())) {
                        continue;
                    }
                    columns.add(doorPos.offset(off));
                }
            }
            addShiftedFootprintColumns(columns, doorPos, shift);
            return columns;
        }
        Direction side = facing.getClockWise();
        for (SlotKey slot : requiredSlots(type)) {
            // Straight shells use base-layer slots that have a body slice. The door cell is added
            // separately and only when it has body geometry too. The HashSet collapses overlapping
            // shifted columns.
            if (slot.yOffset() != 0
                    || !isBodyRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            BlockPos slotCell = doorPos.relative(side, slot.perpOffset())
                .relative(facing, slot.depthOffset());
            addShiftedFootprintColumns(columns, slotCell, shift);
        }
        if (isBodyRestingFootprintCell(type, facing, 0, 0)) {
            addShiftedFootprintColumns(columns, doorPos, shift);
        }
        return columns;
    }

    private static Set<BlockPos> filterLiftBaseColumns(Set<BlockPos> columns, BlockPos doorPos,
                                                       Direction facing, boolean diagonal,
                                                       ResourceLocation type,
                                                       TardisExteriorGridOffset.Offset grid) {
        if (columns.isEmpty()) {
            return columns;
        }
        Set<BlockPos> filtered = new java.util.HashSet<>();
        for (BlockPos column : columns) {
            if (columnCarriesBodyRestingGeometry(doorPos, column, facing, diagonal, type, grid)) {
                filtered.add(column);
            }
        }
        // If no column qualifies, the unfiltered set is kept so the survey never ends up with no
        // columns.
        return filtered.isEmpty() ? columns : filtered;
    }

    private static boolean columnCarriesBodyRestingGeometry(BlockPos doorPos, BlockPos column,
                                                            Direction facing, boolean diagonal,
                                                            ResourceLocation type,
                                                            TardisExteriorGridOffset.Offset grid) {
        // Only columns at the door's own height can carry resting geometry.
        if (column.getY() != doorPos.getY()) {
            return false;
        }
        Vec3 shift = grid.world(facing, diagonal);
        if (diagonal) {
            ShapeBundle b = bundle(type);
            ensureDiagonals(b);
            Map<BlockPos, VoxelShape> bodyMap = b.diagBody.get(facing);
            if (bodyMap != null) {
                for (Map.Entry<BlockPos, VoxelShape> entry : bodyMap.entrySet()) {
                    BlockPos off = entry.getKey();
                    if (off.getY() != 0 || !shapeTouchesCellFloor(entry.getValue())) {
                        continue;
                    }
                    if (shiftedFootprintContains(column, doorPos.offset(off), shift)) {
                        return true;
                    }
                }
            }
            return shiftedFootprintContains(column, doorPos, shift);
        }
        Direction side = facing.getClockWise();
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0
                    || !isBodyRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            BlockPos slotCell = doorPos.relative(side, slot.perpOffset())
                .relative(facing, slot.depthOffset());
            if (shiftedFootprintContains(column, slotCell, shift)) {
                return true;
            }
        }
        return isBodyRestingFootprintCell(type, facing, 0, 0)
            && shiftedFootprintContains(column, doorPos, shift);
    }

    /**
     * The body-resting base cell nearest the footprint centre; the door position when
     * there is none. Diagonal shells use the resting footprint centre cell.
     */
    public static BlockPos restingBodyFootprintCenterCell(BlockPos doorPos,
                                                         Direction facing, boolean diagonal,
                                                         ResourceLocation type,
                                                         TardisExteriorGridOffset.Offset grid) {
        if (diagonal) {
            return restingFootprintCenterCell(doorPos, facing, type);
        }
        // The centre may fall between cells; snap it to the nearest body-resting slot.
        FootprintCenter center = footprintCenterOffset(type, facing);
        Direction side = facing.getClockWise();
        double centerPerp = center.perp();
        double centerDepth = center.depth();
        SlotKey best = null;
        double bestDist = Double.MAX_VALUE;
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0 || !isBodyRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            double dist = (slot.perpOffset() - centerPerp) * (slot.perpOffset() - centerPerp)
                + (slot.depthOffset() - centerDepth) * (slot.depthOffset() - centerDepth);
            // A strict comparison keeps the first slot on a tie, so requiredSlots order decides
            // it. For example, centre (0.5, 1.0) is equidistant (0.25) from (0,1) and (1,1).
            if (dist < bestDist) {
                bestDist = dist;
                best = slot;
            }
        }
        if (best == null) {
            return doorPos;
        }
        return doorPos.relative(side, best.perpOffset()).relative(facing, best.depthOffset());
    }

    private static boolean isBodyRestingFootprintCell(ResourceLocation type, Direction facing,
                                                      int perp, int depth) {
        return !bodySlice(type, facing, perp, depth, 0).isEmpty();
    }

    private static boolean foreignBlockOccupiesShellCell(BlockGetter level, BlockPos shellCell) {
        return foreignBlockOccupiesShellCell(level, shellCell, false);
    }

    /**
     * @param treatTardisAsObstacle whether exterior and door proxy blocks count as
     *                              foreign blocks
     */
    private static boolean foreignBlockOccupiesShellCell(BlockGetter level, BlockPos shellCell,
            boolean treatTardisAsObstacle) {
        BlockState state = level.getBlockState(shellCell);
        // Air and replaceable blocks never count as foreign. The shell's own exterior and proxy
        // blocks count only when the flag asks for it. Otherwise, only blocks with a non-empty
        // collision shape count.
        if (state.isAir() || state.canBeReplaced()) {
            return false;
        }
        Block block = state.getBlock();
        if (!treatTardisAsObstacle
                && (block instanceof TardisExteriorBlock || block instanceof TardisDoorProxyBlock)) {
            return false;
        }
        return !state.getCollisionShape(level, shellCell).isEmpty();
    }

    private static double surfaceYForRestingColumn(BlockGetter level, BlockPos shellCell,
                                                   boolean fragileAware) {
        // Checks run in priority order, and the first hit wins: thin cover in the cell itself,
        // then deep thin cover under an air gap, then fragile ground, then the cell below, then a
        // full or tall block two down.
        if (thinCoverInCell(level, shellCell, fragileAware)) {
            return shellCell.getY() + surfaceTopWithinCell(level, shellCell);
        }

        BlockPos below = shellCell.below();
        if (level.getBlockState(below).isAir()) {
            BlockPos deep = shellCell.below(2);
            if (restsOnThinCover(level, deep, fragileAware)) {
                return deep.getY() + surfaceTopWithinCell(level, deep);
            }
        }

        // Fragile ground directly below gives no support; look one cell further down.
        if (fragileAware && fragileGroundCell(level, below)) {
            BlockPos deeper = shellCell.below(2);
            if (restsOnThinCover(level, deeper, fragileAware)) {
                return deeper.getY() + surfaceTopWithinCell(level, deeper);
            }
            if (!fragileGroundCell(level, deeper) && shellRestsOn(level, deeper)) {
                return deeper.getY() + surfaceTopWithinCell(level, deeper);
            }
            return shellCell.getY() - 1;
        }

        if (restsOnThinCover(level, below, fragileAware)) {
            return below.getY() + surfaceTopWithinCell(level, below);
        }

        if (shellRestsOn(level, below)) {
            return below.getY() + surfaceTopWithinCell(level, below);
        }

        // Two cells down, only full or tall blocks count as support.
        BlockPos deep = shellCell.below(2);
        if (fragileAware && fragileGroundCell(level, deep)) {
            return shellCell.getY() - 1;
        }
        if (shellRestsOnFullOrTall(level, deep)) {
            return deep.getY() + surfaceTopWithinCell(level, deep);
        }

        return shellCell.getY() - 1;
    }

    private static boolean thinCoverInCell(BlockGetter level, BlockPos cell,
                                           boolean fragileAware) {
        // Fragile ground is rejected before any other check, and blocks that need a free cell
        // above are never thin cover. Beyond the thin-floor case, only a resting block whose top
        // lies strictly between 0 and 1 qualifies.
        if (fragileAware && fragileGroundCell(level, cell)) {
            return false;
        }
        if (needsFreeCellAbove(level, cell)) {
            return false;
        }
        if (isThinFloorCoverAt(level, cell) && shellRestsOn(level, cell)) {
            return true;
        }
        if (!shellRestsOn(level, cell)) {
            return false;
        }
        double top = surfaceTopWithinCell(level, cell);
        return top > 0 && top < 1.0;
    }

}
