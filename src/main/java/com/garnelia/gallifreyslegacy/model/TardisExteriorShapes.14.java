package com.garnelia.gallifreyslegacy.model;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Shell collision geometry in world space, plus clearance checks used for fresh placement and for
 * landing.
 */
public final class TardisExteriorShapes {
    private static final BlockPos DIAG_ORIGIN;

    /** Shell cell in door-relative space (perp, depth and height offsets from the door). */
    public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
        public boolean inLimits() {
            // The shell fits a 7x7 column grid around the door (±3 on each axis), at heights 0 to
            // 7.
            return Math.abs(perpOffset) <= 3 && Math.abs(depthOffset) <= 3 && yOffset >= 0 && yOffset <= 7;
        }
    }

    public record PanelStates(boolean leftClosed, boolean rightClosed, boolean leftOpen, boolean rightOpen) {}

    public record DoorLeafPresence(boolean left, boolean right) {
        public static final DoorLeafPresence BOTH = new DoorLeafPresence(true, true);

        public boolean isSingle() {
            // True only when exactly one leaf is present. Both or neither gives false.
            return left != right;
        }
    }

    /** Checks the band between the collision roof and the visual roof for foreign blocks above each shell column. */
    @Deprecated
    private static boolean freshPlacementHeadroomClear(
        BlockGetter level,
        BlockPos doorPos,
        double collisionRoofY,
        double visualRoofY,
        List<VoxelShape> parts
    ) {
        // Roofs within 1e-4 of each other count as equal, leaving no band to check.
        if (visualRoofY <= collisionRoofY + 1.0E-4) {
            return true;
        }
        // The band is clamped so it never starts below the door row. Floors use a 1e-4 nudge:
        // collisionRoofY 65.0 and visualRoofY 67.0 give blocks 65 and 66.
        int yLo = Math.max(doorPos.getY(), Mth.floor(collisionRoofY + 1.0E-4));
        int yHi = Mth.floor(visualRoofY - 1.0E-4);
        if (yHi < yLo) {
            return true;
        }
        Set<Long> columns = new HashSet<>();
        for (VoxelShape part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            part.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
                int x0 = Mth.floor(minX);
                int y0 = Mth.floor(minY);
                int z0 = Mth.floor(minZ);
                // A box ending exactly on a block boundary does not claim the next cell, e.g. maxX
                // 3.0 gives x1 2.
                int x1 = Mth.floor(maxX - 1.0E-4);
                int y1 = Mth.floor(maxY - 1.0E-4);
                int z1 = Mth.floor(maxZ - 1.0E-4);
                for (int x = x0; x <= x1; x++) {
                    for (int y = y0; y <= y1; y++) {
                        for (int z = z0; z <= z1; z++) {
                            // The whole part is tested against the cell, not only this box.
                            if (shellShapeIntersectsCell(part, x, y, z)) {
                                // Height is dropped, so each XZ column is collected once however
                                // many cells of it the shell fills.
                                columns.add(freshPlacementColumnKey(x, z));
                            }
                        }
                    }
                }
            });
        }
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (long columnKey : columns) {
            // The column key must be packed in the layout BlockPos.getX/getZ decode.
            int x = BlockPos.getX(columnKey);
            int z = BlockPos.getZ(columnKey);
            for (int y = yLo; y <= yHi; y++) {
                cell.set(x, y, z);
                // One foreign block in any column and height fails the whole check.
                if (freshPlacementForeignCellBlocks(level, cell)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Door-relative footprint extent in the shell box's perp/depth axes. */
    private record LocalFootprintBounds(double minPerp, double maxPerp, double minDepth, double maxDepth) {
        LocalFootprintBounds expand(double perp, double depth) {
            return new LocalFootprintBounds(
                Math.min(minPerp, perp),
                Math.max(maxPerp, perp),
                Math.min(minDepth, depth),
                Math.max(maxDepth, depth)
            );
        }

        static LocalFootprintBounds empty() {
            // Infinite extremes let the first expand set both min and max. valid() stays false
            // until at least one point is added.
            return new LocalFootprintBounds(
                Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY
            );
        }

        boolean valid() {
            return minPerp <= maxPerp && minDepth <= maxDepth;
        }
    }

    /** Door-relative coords of a world XZ point. */
    private static double[] localPerpDepth(
        double worldX,
        double worldZ,
        BlockPos doorPos,
        net.minecraft.core.Direction facing
    ) {
        net.minecraft.core.Direction side = facing.getClockWise();
        double dx = worldX - (doorPos.getX() + 0.5);
        double dz = worldZ - (doorPos.getZ() + 0.5);
        // Perp is measured along the clockwise side of facing and depth along facing, from the
        // door block's centre. For example, facing north (side east), a point 1.5 east and 2 north
        // of centre gives perp 1.5 and depth 2.
        double perp = side.getAxis() == net.minecraft.core.Direction.Axis.X
            ? dx * side.getStepX()
            : dz * side.getStepZ();
        double depth = facing.getAxis() == net.minecraft.core.Direction.Axis.X
            ? dx * facing.getStepX()
            : dz * facing.getStepZ();
        return new double[] { perp, depth };
    }

    /** Local-frame footprint extremes for a shifted resting shell, or null when no resting cell is found. */
    private static LocalFootprintBounds shiftedRestingFootprintBounds(
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid
    ) {
        LocalFootprintBounds bounds = LocalFootprintBounds.empty();
        net.minecraft.world.phys.Vec3 shift = grid.world(facing, diagonal);
        if (diagonal) {
            // Only the ground layer (y offset 0) of the diagonal occupied cells can be resting
            // footprint.
            for (BlockPos off : diagonalOccupiedCellOffsets(bundle(type), facing, grid, true)) {
                if (off.getY() != 0) {
                    continue;
                }
                BlockPos column = doorPos.offset(off);
                SlotKey key = slotKeyForColumn(doorPos, column, facing);
                if (!isRestingFootprintCell(type, facing, key.perpOffset(), key.depthOffset())) {
                    continue;
                }
                bounds = expandShiftedCellBounds(bounds, column, shift, doorPos, facing);
            }
            return bounds.valid() ? bounds : null;
        }
        net.minecraft.core.Direction side = facing.getClockWise();
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0 || !isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            BlockPos slotCell = doorPos.relative(side, slot.perpOffset()).relative(facing, slot.depthOffset());
            bounds = expandShiftedCellBounds(bounds, slotCell, shift, doorPos, facing);
        }
        // The door cell is always included, so the non-diagonal path never returns null.
        bounds = expandShiftedCellBounds(bounds, doorPos, shift, doorPos, facing);
        return bounds.valid() ? bounds : null;
    }

    private static LocalFootprintBounds expandShiftedCellBounds(
        LocalFootprintBounds bounds,
        BlockPos slotCell,
        net.minecraft.world.phys.Vec3 shift,
        BlockPos doorPos,
        net.minecraft.core.Direction facing
    ) {
        double minX = slotCell.getX() + shift.x;
        double maxX = slotCell.getX() + 1.0 + shift.x;
        double minZ = slotCell.getZ() + shift.z;
        double maxZ = slotCell.getZ() + 1.0 + shift.z;
        // All four corners of the shifted cell are projected, so the bounds cover the whole cell
        // in the door frame.
        for (double wx : new double[] { minX, maxX }) {
            for (double wz : new double[] { minZ, maxZ }) {
                double[] local = localPerpDepth(wx, wz, doorPos, facing);
                bounds = bounds.expand(local[0], local[1]);
            }
        }
        return bounds;
    }

    /** True when the cell lies on the side or back edge band of the shifted resting footprint. */
    private static boolean isFreshPlacementWallHugCell(
        BlockPos doorPos,
        BlockPos cell,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid
    ) {
        // Diagonal shells never have wall-hug cells.
        if (diagonal) {
            return false;
        }
        LocalFootprintBounds bounds = shiftedRestingFootprintBounds(doorPos, facing, false, type, grid);
        if (bounds == null) {
            return false;
        }
        double[] local = localPerpDepth(cell.getX() + 0.5, cell.getZ() + 0.5, doorPos, facing);
        double perp = local[0];
        double depth = local[1];
        int minDepthSlot = minRestingDepthOffset(type, facing);
        // Cells more than 0.45 in front of the foremost resting depth slot are never wall-hug
        // cells, even when they fall inside a side band.
        if (depth < minDepthSlot - 0.45) {
            return false;
        }
        // Bounds edges are cell corners and the test points are cell centres, so a margin just
        // over half a block catches the cells on both sides of an edge. For example, maxPerp 1.5
        // matches centres at perp 1 and perp 2.
        double margin = 0.501;
        if (perp >= bounds.maxPerp() - margin && perp <= bounds.maxPerp() + margin) {
            return true;
        }
        if (perp <= bounds.minPerp() + margin && perp >= bounds.minPerp() - margin) {
            return true;
        }
        // Only the back edge counts here. The front edge (minimum depth) never makes a cell a
        // wall-hug cell.
        return depth >= bounds.maxDepth() - margin && depth <= bounds.maxDepth() + margin;
    }

    /** True when the shell part reaches more than a sliver into the cell from the shell's side. */
    private static boolean shellGeoHorizontalSliverClip(VoxelShape shellPart, int x, int y, int z) {
        AABB shell = shellPart.bounds();
        AABB cell = new AABB(x, y, z, x + 1.0, y + 1.0, z + 1.0);
        if (!shell.intersects(cell)) {
            return false;
        }
        AABB overlap = shell.intersect(cell);
        double sliver = 0.25;
        double scx = shell.getCenter().x;
        double scz = shell.getCenter().z;
        double ccx = x + 0.5;
        double ccz = z + 0.5;
        double dx = scx - ccx;
        double dz = scz - ccz;
        // If the shell centre is within 0.05 of the cell centre on an axis, that axis gives no
        // direction and is skipped.
        double axisEps = 0.05;
        // Overlap is measured from the cell face nearest the shell centre. It counts once it
        // passes a quarter block.
        if (dx < -axisEps && overlap.maxX - x > sliver) {
            return true;
        }
        if (dx > axisEps && (x + 1.0) - overlap.minX > sliver) {
            return true;
        }
        if (dz < -axisEps && overlap.maxZ - z > sliver) {
            return true;
        }
        return dz > axisEps && (z + 1.0) - overlap.minZ > sliver;
    }

    public static boolean shellGeoVolumeClearForFreshPlacement(
        BlockGetter level,
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        PanelStates panels
    ) {
        return freshPlacementShellVolumeClear(level, doorPos, facing, diagonal, type, grid, panels);
    }

    /** First grid offset (the aimed one first) whose shell is clear at the anchor, or null. */
    @Nullable
    public static TardisExteriorGridOffset.ResolvedPlacement findClearFreshPlacement(
        BlockGetter level,
        BlockPos anchor,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset aimed
    ) {
        // A blocked anchor ends the search before any grid offset is tried.
        if (level == null || !freshPlacementAnchorClear(level, anchor)) {
            return null;
        }
        for (TardisExteriorGridOffset.Offset offset : freshPlacementOffsetOrder(aimed)) {
            if (shellClearForFreshPlacement(level, anchor, facing, diagonal, type, offset)) {
                return new TardisExteriorGridOffset.ResolvedPlacement(anchor, offset);
            }
        }
        return null;
    }

    private static TardisExteriorGridOffset.Offset[] freshPlacementOffsetOrder(TardisExteriorGridOffset.Offset aimed) {
        TardisExteriorGridOffset.Offset[] base = TardisExteriorGridOffset.landingSearchOrder();
        // With a ZERO aim, the shared search order is returned as is.
        if (aimed.equals(TardisExteriorGridOffset.Offset.ZERO)) {
            return base;
        }
        // The array is sized to base, so aimed is expected to be one of base's entries. The other
        // offsets keep their landingSearchOrder order, with aimed moved to the front.
        TardisExteriorGridOffset.Offset[] ordered = new TardisExteriorGridOffset.Offset[base.length];
        int i = 0;
        ordered[i++] = aimed;
        for (TardisExteriorGridOffset.Offset offset : base) {
            if (!offset.equals(aimed)) {
                ordered[i++] = offset;
            }
        }
        return ordered;
    }

    /**
     * Clear unless a shell collision part intersects a cell occupied by a foreign block.
     * Uses the same {@code lift} as the rest pose.
     */
    public static boolean shellGeoVolumeClearForLocate(
        BlockGetter level,
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        PanelStates panels
    ) {
        if (level == null) {
            return false;
        }
        for (VoxelShape part : shellCollisionPartsAt(level, doorPos, facing, diagonal, type, grid, panels)) {
            if (part.isEmpty()) {
                continue;
            }
            // A one-element array is used because the lambda cannot assign a local. The return
            // below only ends the current box, so later boxes check the flag first.
            boolean[] blocked = { false };
            part.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
                if (blocked[0]) {
                    return;
                }
                int x0 = Mth.floor(minX);
                int y0 = Mth.floor(minY);
                int z0 = Mth.floor(minZ);
                int x1 = Mth.floor(maxX - 1.0E-4);
                int y1 = Mth.floor(maxY - 1.0E-4);
                int z1 = Mth.floor(maxZ - 1.0E-4);
                BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
                for (int x = x0; x <= x1; x++) {
                    for (int y = y0; y <= y1; y++) {
                        for (int z = z0; z <= z1; z++) {
                            cell.set(x, y, z);
                            // The exact shape test runs before the block lookup, so a cell that is
                            // only inside a box's integer range, without shape overlap, never
                            // causes a world read.
                            if (Shapes.joinIsNotEmpty(
                                    part,
                                    Shapes.create(new AABB(x, y, z, x + 1, y + 1, z + 1)),
                                    BooleanOp.AND)
                                && foreignBlockOccupiesShellCell(level, cell)) {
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

    public static List<VoxelShape> shellCollisionPartsAt(
        BlockGetter level,
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        PanelStates panels
    ) {
        return shellCollisionPartsAt(level, doorPos, facing, diagonal, type, grid, panels, restLift(level, doorPos, facing, diagonal, type, grid));
    }

    public static List<VoxelShape> shellCollisionPartsAt(
        BlockGetter level,
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        PanelStates panels,
        double lift
    ) {
        List<VoxelShape> parts = new ArrayList<>();
        if (diagonal) {
            Set<BlockPos> cells = new HashSet<>(diagonalOccupiedCellOffsets(type, facing, grid, true));
            // The origin offset is added so its slice is built even if the occupied-cell list
            // leaves it out. The set keeps it from being sliced twice.
            cells.add(DIAG_ORIGIN);
            for (BlockPos off : cells) {
                VoxelShape slice = diagonalCellCollision(type, facing, off, panels, lift, grid, true);
                if (slice.isEmpty()) {
                    continue;
                }
                BlockPos cell = doorPos.offset(off);
                parts.add(slice.move(cell.getX(), cell.getY(), cell.getZ()));
            }
        } else {
            net.minecraft.core.Direction side = facing.getClockWise();
            for (SlotKey slot : requiredSlots(type)) {
                VoxelShape slice = collisionLowered(type, facing, false, panels, slot.perpOffset(), slot.depthOffset(), slot.yOffset(), lift, grid);
                if (slice.isEmpty()) {
                    continue;
                }
                // The straight branch shifts each slice by the grid offset here. The diagonal
                // branch passes grid into diagonalCellCollision instead.
                slice = TardisExteriorGridOffset.moveShape(slice, grid, facing, false);
                BlockPos cell = doorPos.above(slot.yOffset())
                    .relative(side, slot.perpOffset())
                    .relative(facing, slot.depthOffset());
                parts.add(slice.move(cell.getX(), cell.getY(), cell.getZ()));
            }
        }
        return parts;
    }

    public static double restingShellTopWorldY(
        BlockGetter level,
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        PanelStates panels
    ) {
        AABB bounds = unionBounds(shellCollisionPartsAt(level, doorPos, facing, diagonal, type, grid, panels));
        // With no collision parts the top falls back to the door's Y.
        return bounds == null ? doorPos.getY() : bounds.maxY;
    }

    public static TardisExteriorGridOffset.ResolvedPlacement findClearLandingPlacement(
        BlockGetter level,
        double centerX,
        double feetY,
        double centerZ,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        boolean fragileAware,
        PanelStates panels,
        TardisExteriorGridOffset.ResolvedPlacement preferred
    ) {
        if (level == null) {
            // With no level nothing can be checked, so the caller's choice stands.
            return preferred;
        }
        TardisExteriorGridOffset.ResolvedPlacement best = preferred;
        double bestDist = landingPlacementDistSq(centerX, centerZ, facing, diagonal, preferred, preferred);
        if (shellFootprintClearAt(level, preferred.anchor(), facing, diagonal, type, preferred.offset(), panels, fragileAware)
            && shellGeoVolumeClearForLocate(level, preferred.anchor(), facing, diagonal, type, preferred.offset(), panels)) {
            return preferred;
        }
        BlockPos base = preferred.anchor();
        for (int radius = 1; radius <= 2; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only the ring at exactly this radius is visited. Radius 1 gives 8 anchors
                    // and radius 2 gives 16, each tried with all 7x7 grid offsets.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    BlockPos anchor = base.offset(dx, 0, dz);
                    if (!doorAnchorReplaceable(level, anchor)) {
                        continue;
                    }
                    for (int p = 0; p <= 6; p++) {
                        for (int d = 0; d <= 6; d++) {
                            TardisExteriorGridOffset.Offset offset = TardisExteriorGridOffset.fromSteps(p, d);
                            if (shellFootprintClearAt(level, anchor, facing, diagonal, type, offset, panels, fragileAware)
                                && shellGeoVolumeClearForLocate(level, anchor, facing, diagonal, type, offset, panels)) {
                                TardisExteriorGridOffset.ResolvedPlacement candidate = new TardisExteriorGridOffset.ResolvedPlacement(anchor, offset);
                                double dist = landingPlacementDistSq(centerX, centerZ, facing, diagonal, candidate, preferred);
                                // A candidate must be closer by more than 1e-8, so on a tie the
                                // earlier one is kept. If nothing beats it, preferred is returned
                                // even though it failed the check above.
                                if (dist + 1.0E-8 < bestDist) {
                                    bestDist = dist;
                                    best = candidate;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Logs only when the anchor or offset actually changed.
        if (!best.anchor().equals(preferred.anchor()) || !best.offset().equals(preferred.offset())) {
            TardisMod.LOGGER.debug("TARDIS shell landing nudged {} -> {} (geo clearance)", preferred.anchor(), best.anchor());
        }
        return best;
    }

    private static double distSqXZ(net.minecraft.world.phys.Vec3 center, double x, double z) {
        double dx = center.x - x;
        double dz = center.z - z;
        return dx * dx + dz * dz;
    }

    public static PanelStates entityPanelStates(boolean openLeft, boolean openRight, ResourceLocation type) {
        DoorLeafPresence p = doorLeafPresence(type);
        // A leaf the exterior lacks is neither open nor closed, so both its flags are false.
        return new PanelStates(p.left() && !openLeft, p.right() && !openRight, p.left() && openLeft, p.right() && openRight);
    }

    public static BlockPos entityDoorAnchor(
        BlockGetter level,
        double centerX,
        double feetY,
        double centerZ,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        boolean fragileAware
    ) {
        // fragileAware selects which landing-block rule resolves the door anchor.
        return fragileAware
            ? landingBlockForShellFragileAware(level, centerX, feetY, centerZ, facing, diagonal, grid)
            : landingBlockForShell(level, centerX, feetY, centerZ, facing, diagonal, grid);
    }

    public static BlockPos entityCurrentDoorPos(TardisFallingExteriorEntity shell) {
        // A pinned fall pose keeps its stored door position instead of re-resolving from the
        // entity's coordinates.
        if (shell.hasPinnedFallPose()) {
            return shell.fallDoorPos();
        }
        BlockGetter level = shell.level();
        if (level == null) {
            // With no level the door position falls back to the world origin.
            return BlockPos.ZERO;
        }
        net.minecraft.core.Direction facing = net.minecraft.core.Direction.from2DDataValue(shell.getFacing());
        boolean diagonal = shell.isDiagonal();
        TardisExteriorGridOffset.Offset grid = shell.gridOffset();
        double feetY = shell.getY();
        net.minecraft.world.phys.Vec3 shift = grid.world(facing, diagonal);
        // The grid shift is added to the entity position before the landing block is resolved,
        // matching the shifted shell.
        return landingBlockForShell(level, shell.getX() + shift.x, feetY, shell.getZ() + shift.z, facing, diagonal, grid);
    }

    public static List<VoxelShape> entityShellCollisionParts(TardisFallingExteriorEntity shell) {
        if (shell.level() == null) {
            return List.of();
        }
        ResourceLocation type = shell.exteriorTypeId();
        net.minecraft.core.Direction facing = net.minecraft.core.Direction.from2DDataValue(shell.getFacing());
        boolean diagonal = shell.isDiagonal();
        TardisExteriorGridOffset.Offset grid = shell.gridOffset();
        PanelStates panels = entityPanelStates(shell.isOpenLeft(), shell.isOpenRight(), type);
        BlockPos doorPos = entityCurrentDoorPos(shell);
        // A pinned pose reuses its stored lift so the collision matches the pose it fell in.
        double lift = shell.hasPinnedFallPose()
            ? shell.fallRestLift()
            : restLift(shell.level(), doorPos, facing, diagonal, type, grid);
        return shellCollisionPartsAt(shell.level(), doorPos, facing, diagonal, type, grid, panels, lift);
    }

    public static List<VoxelShape> shutEntityShellCollisionParts(TardisFallingExteriorEntity shell) {
        if (shell.level() == null) {
            return List.of();
        }
        ResourceLocation type = shell.exteriorTypeId();
        net.minecraft.core.Direction facing = net.minecraft.core.Direction.from2DDataValue(shell.getFacing());
        boolean diagonal = shell.isDiagonal();
        TardisExteriorGridOffset.Offset grid = shell.gridOffset();
        BlockPos doorPos = entityCurrentDoorPos(shell);
        double lift = shell.hasPinnedFallPose()
            ? shell.fallRestLift()
            : restLift(shell.level(), doorPos, facing, diagonal, type, grid);
        // The panels are always built shut from the type, whatever the entity's open flags are.
        return shellCollisionPartsAt(shell.level(), doorPos, facing, diagonal, type, grid, shutPanelStates(type), lift);
    }

    @Nullable
    public static AABB entityShellCollisionBounds(TardisFallingExteriorEntity shell) {
        return unionBounds(entityShellCollisionParts(shell));
    }

    @Nullable
    public static AABB unionBounds(List<VoxelShape> parts) {
        // Returns null for an empty list and also when every part is empty.
        if (parts.isEmpty()) {
            return null;
        }
        AABB acc = null;
        for (VoxelShape part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            AABB b = part.bounds();
            acc = acc == null ? b : acc.minmax(b);
        }
        return acc;
    }
}
