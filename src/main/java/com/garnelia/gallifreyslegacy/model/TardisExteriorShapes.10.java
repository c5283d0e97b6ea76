package com.garnelia.gallifreyslegacy.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class TardisExteriorShapes {

    /** Cache key for grid-shifted diagonal maps; {@code panelsBits} is 0 for the entry and vestibule maps. */
    private record ShiftedDiagonalKey(ResourceLocation type, Direction facing, int perpStep, int depthStep, int panelsBits) {}

    private static final Map<ShiftedDiagonalKey, Map<BlockPos, VoxelShape>> SHIFTED_DIAG_CACHE = new ConcurrentHashMap<>();

    /** Grid-shifted vestibule diagonal maps. */
    private static final Map<ShiftedDiagonalKey, Map<BlockPos, VoxelShape>> SHIFTED_VESTIBULE_DIAG_CACHE = new ConcurrentHashMap<>();

    /** Grid-shifted open-door diagonal maps. */
    private static final Map<ShiftedDiagonalKey, Map<BlockPos, VoxelShape>> SHIFTED_ENTRY_DIAG_CACHE = new ConcurrentHashMap<>();

    /** Cache key for per-cell diagonal collision, including lift and grid offset. */
    private record DiagonalCellLiftKey(ResourceLocation type, Direction facing, int ox, int oy, int oz, int panelsBits, short liftSixteenths, int gridPerp, int gridDepth, boolean shellDiagonal) {}

    private static final Map<DiagonalCellLiftKey, VoxelShape> DIAGONAL_CELL_LIFT_CACHE = new ConcurrentHashMap<>();

    /** Panel states used for collision while the doorway is passable. */
    private static final PanelStates SHELL_BODY_ONLY_PANELS;

    private static final BlockPos DIAG_ORIGIN;
    private static final double DIAG_COS;
    private static final double DIAG_SIN;

    public record PanelStates(boolean leftClosed, boolean rightClosed, boolean leftOpen, boolean rightOpen) {}

    /** Widens a corridor by {@code margin} on the axis perpendicular to {@code facing}. */
    private static double[] widenVestibuleCorridorPerp(double[] corridor, Direction facing, double margin) {
        double[] out = corridor.clone();
        if (facing.getAxis() == Direction.Axis.Z) {
            out[0] -= margin;
            out[1] += margin;
        } else {
            out[2] -= margin;
            out[3] += margin;
        }
        return out;
    }



    /** Same, with no panel closed or open. */
    public static VoxelShape diagonalPortalCellCollision(ResourceLocation type, Direction facing, BlockPos cellOffset,
                                                         double lift, TardisExteriorGridOffset.Offset grid, boolean diagonal,
                                                         boolean vestibuleShell) {
        return diagonalPortalCellCollision(type, facing, cellOffset, lift, grid, diagonal, vestibuleShell,
                new PanelStates(false, false, false, false));
    }

    public static VoxelShape diagonalPortalCellCollision(ResourceLocation type, Direction facing, BlockPos cellOffset,
                                                         double lift, TardisExteriorGridOffset.Offset grid, boolean diagonal,
                                                         boolean vestibuleShell, PanelStates panels) {
        if (!vestibuleShell) {
            // Passable doorway: body-only panel states; otherwise the type's shut panel states.
            PanelStates use = doorwayPassable(panels) ? SHELL_BODY_ONLY_PANELS : shutPanelStates(type);
            VoxelShape shape = diagonalCellCollision(type, facing, cellOffset, use, lift, grid, diagonal);
            return shape == null ? Shapes.empty() : shape;
        }
        // In the vestibule shell, cells more than one block behind the door never collide.
        if (diagonalCellBeyondVestibuleBackWall(facing, cellOffset)) {
            return Shapes.empty();
        }
        VoxelShape s;
        if (!doorwayPassable(panels)) {
            boolean exteriorWard = diagonalCellIsExteriorWardOfDoor(facing, cellOffset);
            // A shut doorway splits by side. Exterior-ward doorway cells use the panel collision,
            // and room-side, back-porch and console-ward cells use the vestibule map.
            if (diagonalCellInFrontDoorway(type, facing, cellOffset) && exteriorWard) {
                // Doorway cell on the exterior side of the door.
                s = diagonalCellCollision(type, facing, cellOffset, panels, lift, grid, diagonal);
                // An empty panel result here falls back to the closed-door slice, so the exterior
                // side of a shut doorway still blocks.
                if (s == null || s.isEmpty()) {
                    var closedBundle = bundle(type);
                    ensureDiagonals(closedBundle);
                    // Fall back to the closed-door diagonal slice for this cell.
                    Map<BlockPos, VoxelShape> closed = closedBundle.diagClosed.get(facing);
                    VoxelShape closedShape = closed == null ? null : closed.get(cellOffset);
                    if (closedShape != null && !closedShape.isEmpty()) {
                        s = closedShape;
                    }
                }
            } else if (diagonalCellInVestibuleBackPorch(type, facing, cellOffset)
                    || diagonalCellIsConsoleWardOfDoor(facing, cellOffset)
                    || (diagonalCellInFrontDoorway(type, facing, cellOffset) && !exteriorWard)) {
                // Back porch, console-ward and room-side doorway cells use the vestibule shell map.
                Map<BlockPos, VoxelShape> map = shiftedVestibuleDiagonalMap(type, facing, grid, diagonal);
                s = map.get(cellOffset);
            } else {
                // Remaining cells use the composed collision for the given panel states.
                s = diagonalCellCollision(type, facing, cellOffset, panels, lift, grid, diagonal);
            }
        } else {
            // A passable doorway takes the grid-shifted map straight from the cache.
            Map<BlockPos, VoxelShape> map = vestibuleShell
                    ? shiftedVestibuleDiagonalMap(type, facing, grid, diagonal)
                    : shiftedEntryDiagonalMap(type, facing, grid, diagonal);
            s = map.get(cellOffset);
            if (!vestibuleShell && doorwayPassable(panels) && s != null && !s.isEmpty()
                    && cellOffset.getY() == 0 && diagonalCellInFrontDoorway(type, facing, cellOffset)) {
                // Doorway passable: drop thin floor lips so players can enter.
                s = stripThinFloorLips(s, 0.125);
            }
        }
        if (s == null) {
            return Shapes.empty();
        }
        return lift != 0.0 ? s.move(0.0, -lift, 0.0) : s;
    }

    /** True for cells that intersect the entry passage corridor. */
    public static boolean diagonalCellInFrontDoorway(ResourceLocation type, Direction facing, BlockPos cellOffset) {
        return diagonalCellIntersectsCorridor(cellOffset, bundle(type).entryPassageCorridor.get(facing));
    }

    /** Cells in the vestibule corridor that are not in the front doorway. */
    public static boolean diagonalCellInVestibuleBackPorch(ResourceLocation type, Direction facing, BlockPos cellOffset) {
        double[] vest = bundle(type).vestibuleCorridor.get(facing);
        if (vest == null || !diagonalCellIntersectsCorridor(cellOffset, vest)) {
            return false;
        }
        return !diagonalCellInFrontDoorway(type, facing, cellOffset);
    }

    /** Console / vestibule interior behind a shell door (negative door-facing side). */
    private static boolean diagonalCellIsConsoleWardOfDoor(Direction facing, BlockPos cellOffset) {
        // Dot product of the offset with the facing step. For NORTH (step z = -1), offset (0,0,2)
        // gives -2, so it is console-ward. A cell in the door plane (dot 0) is neither
        // console-ward nor exterior-ward.
        return cellOffset.getX() * facing.getStepX() + cellOffset.getZ() * facing.getStepZ() < 0;
    }

    /** Exterior ward of the front door (positive door-facing side). */
    private static boolean diagonalCellIsExteriorWardOfDoor(Direction facing, BlockPos cellOffset) {
        return cellOffset.getX() * facing.getStepX() + cellOffset.getZ() * facing.getStepZ() > 0;
    }

    /** Cells more than one block behind the door along its facing. */
    private static boolean diagonalCellBeyondVestibuleBackWall(Direction facing, BlockPos cellOffset) {
        // For NORTH, offset (0,0,1) gives -1 and is kept, while (0,0,2) gives -2 and is dropped.
        // Only the one row directly behind the door survives.
        return cellOffset.getX() * facing.getStepX() + cellOffset.getZ() * facing.getStepZ() < -1;
    }

    /** Rotates the cell centre into model space and tests it against the corridor box. */
    private static boolean diagonalCellIntersectsCorridor(BlockPos cellOffset, double[] corridor) {
        if (corridor == null) {
            return false;
        }
        // Cell centres are in sixteenths of a block and are rotated about the origin cell's centre
        // (8,8). Subtracting 8 leaves ox = x*16, so offset (1,0,0) maps to px = 16*cos + 8 and pz
        // = 8 - 16*sin.
        double wx = cellOffset.getX() * 16.0 + 8.0;
        double wz = cellOffset.getZ() * 16.0 + 8.0;
        double ox = wx - 8.0;
        double oz = wz - 8.0;
        double px = ox * DIAG_COS + oz * DIAG_SIN + 8.0;
        double pz = -ox * DIAG_SIN + oz * DIAG_COS + 8.0;
        double slotYLo = cellOffset.getY() * 16.0;
        double slotYHi = (cellOffset.getY() + 1) * 16.0;
        // The corridor is laid out as [minX, maxX, minZ, maxZ, minY, maxY]. The vertical overlap
        // must exceed 1e-4, so a corridor that only touches a slot face does not count. Example:
        // y=1 gives slot 16..32, and a corridor 0..20 overlaps on 16..20.
        double carveYLo = Math.max(slotYLo, corridor[4]);
        double carveYHi = Math.min(slotYHi, corridor[5]);
        if (carveYHi <= carveYLo + 1.0e-4) {
            return false;
        }
        // Horizontally only the rotated centre point is tested, with inclusive bounds. A cell
        // whose edge crosses the corridor but whose centre lies outside does not count.
        return px >= corridor[0] && px <= corridor[1] && pz >= corridor[2] && pz <= corridor[3];
    }

    private static Map<BlockPos, VoxelShape> shiftedEntryDiagonalMap(ResourceLocation type, Direction facing,
                                                                     TardisExteriorGridOffset.Offset grid,
                                                                     boolean diagonal) {
        var openBundle = bundle(type);
        ensureDiagonals(openBundle);
        Map<BlockPos, VoxelShape> base = openBundle.diagOpen.get(facing);
        if (base == null) {
            base = Map.of();
        }
        // At zero offset the bundle map is returned directly and is not cached.
        if (grid.isZero()) {
            return base;
        }
        final Map<BlockPos, VoxelShape> baseFinal = base;
        // The entry map does not depend on panel states, so panelsBits stays 0.
        ShiftedDiagonalKey key = new ShiftedDiagonalKey(type, facing, grid.perpStep(), grid.depthStep(), 0);
        return SHIFTED_ENTRY_DIAG_CACHE.computeIfAbsent(key,
                k -> buildShiftedDiagonalMap(baseFinal, facing, grid, diagonal));
    }

    private static Map<BlockPos, VoxelShape> shiftedVestibuleDiagonalMap(ResourceLocation type, Direction facing,
                                                                        TardisExteriorGridOffset.Offset grid,
                                                                        boolean diagonal) {
        var vestBundle = bundle(type);
        ensureDiagonals(vestBundle);
        Map<BlockPos, VoxelShape> base = vestBundle.vestibuleDiagOpen.get(facing);
        if (base == null) {
            base = Map.of();
        }
        if (grid.isZero()) {
            // At zero offset the bundle map is returned directly and is not cached.
            return base;
        }
        final Map<BlockPos, VoxelShape> baseFinal = base;
        ShiftedDiagonalKey key = new ShiftedDiagonalKey(type, facing, grid.perpStep(), grid.depthStep(), 0);
        return SHIFTED_VESTIBULE_DIAG_CACHE.computeIfAbsent(key,
                k -> buildShiftedDiagonalMap(baseFinal, facing, grid, diagonal));
    }

    /**
     * Slot perp steps run along the side clockwise of facing, and depth steps run along facing,
     * sixteen units each.
     */
    private static boolean slotIntersectsCorridor(Direction facing, int perp, int depth, int y, double[] c) {
        Direction sideA = facing.getClockWise();
        double shiftX = sideA.getStepX() * perp * 16.0 + facing.getStepX() * depth * 16.0;
        double shiftZ = sideA.getStepZ() * perp * 16.0 + facing.getStepZ() * depth * 16.0;
        double cx1 = shiftX, cx2 = shiftX + 16.0;
        double cz1 = shiftZ, cz2 = shiftZ + 16.0;
        double cy1 = y * 16.0, cy2 = (y + 1) * 16.0;
        double x1, x2, z1, z2, yLo, yHi;
        if (facing.getAxis() == Direction.Axis.Z) {
            x1 = c[0]; x2 = c[1]; z1 = c[2]; z2 = c[3]; yLo = c[4]; yHi = c[5];
        } else {
            x1 = c[0]; x2 = c[1]; z1 = c[2]; z2 = c[3]; yLo = c[4]; yHi = c[5];
        }
        // Strict comparisons mean boxes that only share a face do not intersect.
        return cx2 > x1 && cx1 < x2
                && cz2 > z1 && cz1 < z2
                && cy2 > yLo && cy1 < yHi;
    }



    /** Extends the corridor 64 units behind the door and its top to at least 32 units. */
    private static double[] extendVestibuleCorridor(double[] corridor, Direction facing) {
        if (corridor == null) {
            return null;
        }
        double[] out = corridor.clone();
        // SOUTH and EAST count as positive. Those lower the min side to at most -64, while NORTH
        // and WEST raise the max side to at least 64.
        boolean positive = facing.getStepX() + facing.getStepZ() > 0;
        double back = 64.0;
        if (facing.getAxis() == Direction.Axis.Z) {
            if (positive) {
                out[2] = Math.min(out[2], -back);
            } else {
                out[3] = Math.max(out[3], back);
            }
        } else {
            if (positive) {
                out[0] = Math.min(out[0], -back);
            } else {
                out[1] = Math.max(out[1], back);
            }
        }
        // Raise the top to at least 32 sixteenths, two blocks.
        out[5] = Math.max(out[5], 32.0);
        return out;
    }

    /** Occupied block cells at one door origin, at the zero grid offset. */
    public static List<BlockPos> diagonalOccupiedCells(ResourceLocation type, Direction facing, BlockPos doorPos) {
        // Uses the zero offset with diagonal false.
        return diagonalOccupiedCells(type, facing, doorPos, TardisExteriorGridOffset.Offset.ZERO, false);
    }

    /** Same, for a given grid offset. */
    public static List<BlockPos> diagonalOccupiedCells(ResourceLocation type, Direction facing, BlockPos doorPos,
                                                       TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos off : diagonalOccupiedCellOffsets(type, facing, grid, diagonal)) {
            out.add(doorPos.offset(off));
        }
        return out;
    }

    /** Union of occupied cells across all (perp, depth) in [0..6]². */
    public static List<BlockPos> diagonalOccupiedCellsAnyGrid(ResourceLocation type, Direction facing, BlockPos doorPos) {
        Set<BlockPos> cells = new HashSet<>();
        // Checks 7 x 7 = 49 grid states with diagonal set, and the set removes cells shared
        // between them. The returned order is not defined.
        for (int p = 0; p <= 6; p++) {
            for (int d = 0; d <= 6; d++) {
                for (BlockPos off : diagonalOccupiedCellOffsets(
                        type, facing, TardisExteriorGridOffset.fromSteps(p, d), true)) {
                    cells.add(doorPos.offset(off));
                }
            }
        }
        return new ArrayList<>(cells);
    }

    /** Occupied cell offsets relative to door origin at one grid state. */
    public static Set<BlockPos> diagonalOccupiedCellOffsets(ResourceLocation type, Direction facing,
                                                            TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        return diagonalOccupiedCellOffsets(bundle(type), facing, grid, diagonal);
    }

    /** Offsets relative to door origin at one grid state, using the given shape bundle. */
    private static Set<BlockPos> diagonalOccupiedCellOffsets(ShapeBundle b, Direction facing,
                                                             TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        Set<BlockPos> out = new HashSet<>();
        ensureDiagonals(b);
        // Closed-door footprint.
        Map<BlockPos, VoxelShape> map = b.diagClosed.get(facing);
        if (map == null) {
            return out;
        }
        // Cells come from the closed-door map, so the footprint does not change with panel states.
        Vec3 shift = grid.world(facing, diagonal);
        for (BlockPos src : map.keySet()) {
            // The door origin cell is left out of the footprint.
            if (src.equals(DIAG_ORIGIN)) {
                // The door origin cell is not reported as occupied.
                continue;
            }
            addShiftedOccupiedCells(out, src, shift);
        }
        return out;
    }

    /** Adds every cell overlapped by the source block after shifting it on X and Z. */
    private static void addShiftedOccupiedCells(Set<BlockPos> cells, BlockPos srcCell, Vec3 shift) {
        // The shift is in blocks and only X and Z are applied; the source Y is kept. Example: x=2
        // with shift 0.5 spans 2.5..3.5 and yields cells 2 and 3. With shift 0 it spans 2..3, and
        // the 1e-4 keeps it to cell 2 only.
        double minX = srcCell.getX() + shift.x;
        double maxX = srcCell.getX() + 1.0 + shift.x;
        double minZ = srcCell.getZ() + shift.z;
        double maxZ = srcCell.getZ() + 1.0 + shift.z;
        int x0 = Mth.floor(minX);
        int x1 = Mth.floor(maxX - 1.0e-4);
        int z0 = Mth.floor(minZ);
        int z1 = Mth.floor(maxZ - 1.0e-4);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                cells.add(new BlockPos(x, srcCell.getY(), z));
            }
        }
    }

    /** Diagonal cell collision at the zero grid offset. */
    public static VoxelShape diagonalCellCollision(ResourceLocation type, Direction facing, BlockPos cellOffset,
                                                   PanelStates panels, double lift) {
        return diagonalCellCollision(type, facing, cellOffset, panels, lift, TardisExteriorGridOffset.Offset.ZERO, false);
    }

    /**
     * Collision for one diagonal cell. Cached per cell, panel states, lift in sixteenths
     * and grid offset.
     */
    public static VoxelShape diagonalCellCollision(ResourceLocation type, Direction facing, BlockPos cellOffset,
                                                   PanelStates panels, double lift, TardisExteriorGridOffset.Offset grid,
                                                   boolean diagonal) {
        DiagonalCellLiftKey key = new DiagonalCellLiftKey(type, facing, cellOffset.getX(), cellOffset.getY(), cellOffset.getZ(),
                panelBits(panels), liftSixteenths(lift), grid.perpStep(), grid.depthStep(), diagonal);
        // Cache the result per cell, panel bits, lift sixteenths and grid. The mapping function
        // fills SHIFTED_DIAG_CACHE only; a builder must not write into the map it is being
        // computed for.
        return DIAGONAL_CELL_LIFT_CACHE.computeIfAbsent(key, k ->
                buildDiagonalCellCollision(type, facing, cellOffset, panels, lift, grid, diagonal));
    }

    private static VoxelShape buildDiagonalCellCollision(ResourceLocation type, Direction facing, BlockPos cellOffset,
                                                        PanelStates panels, double lift, TardisExteriorGridOffset.Offset grid,
                                                        boolean diagonal) {
        Map<BlockPos, VoxelShape> map = shiftedDiagonalMap(type, facing, grid, diagonal, panels);
        VoxelShape s = map.get(cellOffset);
        if (s == null) {
            return Shapes.empty();
        }
        return lift != 0.0 ? s.move(0.0, -lift, 0.0) : s;
    }

    /** Composed diagonal map for the panel states, shifted by the grid offset. */
    private static Map<BlockPos, VoxelShape> shiftedDiagonalMap(ResourceLocation type, Direction facing,
                                                                TardisExteriorGridOffset.Offset grid,
                                                                boolean diagonal, PanelStates panels) {
        var b = bundle(type);
        ensureDiagonals(b);
        // At zero offset the composed map is returned without shifting and is built again on each
        // call.
        if (grid.isZero()) {
            // Zero offset: no shift needed.
            return composeDiagonalMap(b, facing, panels);
        }
        // Unlike the entry and vestibule keys, this key carries the panel bits, because the
        // composed map depends on them.
        ShiftedDiagonalKey key = new ShiftedDiagonalKey(type, facing, grid.perpStep(), grid.depthStep(), panelBits(panels));
        return SHIFTED_DIAG_CACHE.computeIfAbsent(key, k ->
                buildShiftedDiagonalMap(composeDiagonalMap(b, facing, panels), facing, grid, diagonal));
    }

    private static Map<BlockPos, VoxelShape> composeDiagonalMap(ShapeBundle b, Direction facing, PanelStates panels) {
        // A passable doorway takes the whole open map regardless of the individual leaf flags.
        if (doorwayPassable(panels)) {
            Map<BlockPos, VoxelShape> open = b.diagOpen.get(facing);
            return open != null ? open : Map.of();
        }
        // A shut doorway is the body map plus each closed leaf. The open-leaf flags play no part
        // here.
        Map<BlockPos, VoxelShape> acc = b.diagBody.get(facing);
        if (acc == null) {
            acc = Map.of();
        }
        if (panels.leftClosed()) {
            acc = mergeDiagonalCellMaps(acc, b.diagDoorLeftClosed.get(facing));
        }
        if (panels.rightClosed()) {
            acc = mergeDiagonalCellMaps(acc, b.diagDoorRightClosed.get(facing));
        }
        return acc;
    }

    private static Map<BlockPos, VoxelShape> mergeDiagonalCellMaps(@Nullable Map<BlockPos, VoxelShape> a,
                                                                    @Nullable Map<BlockPos, VoxelShape> b) {
        // When either side is empty, the other map is returned as is, so the result can be the
        // bundle's own map. Callers must not modify it.
        if (a == null || a.isEmpty()) {
            return b == null ? Map.of() : b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        // Copy first so that the bundle's maps are left unchanged.
        Map<BlockPos, VoxelShape> result = new HashMap<>(a);
        for (Map.Entry<BlockPos, VoxelShape> entry : b.entrySet()) {
            VoxelShape acc = result.get(entry.getKey());
            result.put(entry.getKey(), acc == null ? entry.getValue()
                    : Shapes.joinUnoptimized(acc, entry.getValue(), BooleanOp.OR));
        }
        return result;
    }

    private static Map<BlockPos, VoxelShape> buildShiftedDiagonalMap(Map<BlockPos, VoxelShape> base, Direction facing,
                                                                    TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        if (base == null || base.isEmpty()) {
            return Map.of();
        }
        Vec3 w = grid.world(facing, diagonal);
        Map<BlockPos, VoxelShape> result = new HashMap<>();
        for (Map.Entry<BlockPos, VoxelShape> entry : base.entrySet()) {
            BlockPos src = entry.getKey();
            VoxelShape srcShape = entry.getValue();
            // bounds() has no value for an empty shape, so empty sources must be skipped before it
            // is read.
            if (srcShape.isEmpty()) {
                continue;
            }
            AABB bounds = srcShape.bounds();
            // Cover every cell the shifted shape bounds overlap.
            double minX = src.getX() + bounds.minX + w.x;
            double maxX = src.getX() + bounds.maxX + w.x;
            double minY = src.getY() + bounds.minY + w.y;
            double maxY = src.getY() + bounds.maxY + w.y;
            double minZ = src.getZ() + bounds.minZ + w.z;
            double maxZ = src.getZ() + bounds.maxZ + w.z;
            int x0 = Mth.floor(minX);
            int x1 = Mth.floor(maxX - 1.0e-4);
            int y0 = Mth.floor(minY);
            int y1 = Mth.floor(maxY - 1.0e-4);
            int z0 = Mth.floor(minZ);
            int z1 = Mth.floor(maxZ - 1.0e-4);
            int sx = src.getX();
            int sy = src.getY();
            int sz = src.getZ();
            for (int x = x0; x <= x1; x++) {
                // Each covered cell gets the whole moved shape in its own local frame, without
                // clipping. For cell x=1 in the example above, dx = 0.25 - 1 = -0.75.
                double dx = w.x - (x - sx);
                for (int y = y0; y <= y1; y++) {
                    double dy = w.y - (y - sy);
                    for (int z = z0; z <= z1; z++) {
                        double dz = w.z - (z - sz);
                        VoxelShape shifted = srcShape.move(dx, dy, dz);
                        if (!shifted.isEmpty()) {
                            BlockPos cellOffset = new BlockPos(x, y, z);
                            VoxelShape acc = result.get(cellOffset);
                            result.put(cellOffset, acc == null ? shifted
                                    : Shapes.joinUnoptimized(acc, shifted, BooleanOp.OR));
                        }
                    }
                }
            }
        }
        return result;
    }


    // ── Public collision / outline entry points ──────────────────────────────

    /** Collision for one slot; diagonal exteriors use the diagonal origin cell. */
    public static VoxelShape collisionLowered(ResourceLocation type, Direction facing, boolean diagonal,
                                               PanelStates panels, int perp, int depth, int y, double lift) {
        return collisionLowered(type, facing, diagonal, panels, perp, depth, y, lift,
                TardisExteriorGridOffset.Offset.ZERO);
    }

    /** Same, with a grid offset. */
    public static VoxelShape collisionLowered(ResourceLocation type, Direction facing, boolean diagonal,
                                               PanelStates panels, int perp, int depth, int y, double lift,
                                               TardisExteriorGridOffset.Offset grid) {
        if (!diagonal) {
            return collisionLowered(type, facing, panels, perp, depth, y, lift);
        }
        // Diagonal exteriors ignore perp, depth and y and always query the origin cell.
        return diagonalCellCollision(type, facing, DIAG_ORIGIN, panels, lift, grid, true);
    }

    public static VoxelShape outlineLowered(ResourceLocation type, Direction facing, boolean diagonal,
                                             int perp, int depth, int y, double lift) {
        if (!diagonal) {
            return outlineLowered(type, facing, perp, depth, y, lift);
        }
        // Diagonal exteriors outline a full block.
        VoxelShape full = Shapes.block();
        return lift != 0.0 ? full.move(0.0, -lift, 0.0) : full;
    }

    /** Ray test at the zero grid offset. */
    public static boolean playerRayHitsDiagonalDoor(ResourceLocation type, Direction facing, BlockPos doorPos,
                                                    double lift, Player player) {
        return playerRayHitsDiagonalDoor(type, facing, doorPos, lift, TardisExteriorGridOffset.Offset.ZERO, player);
    }
}
