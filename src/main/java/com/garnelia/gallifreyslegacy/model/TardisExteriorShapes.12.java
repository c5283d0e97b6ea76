package com.garnelia.gallifreyslegacy.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Builds block-sized collision shapes for an exterior model from geo cubes. Model space is in
 * 1/16-block units centred on the anchor block. Each footprint slot is one block, addressed by a
 * SlotKey, and holds the part of the model that falls inside it.
 */
public final class TardisExteriorShapes {

    /**
     * Footprint slot offset in blocks: perpendicular offset (along the facing's clockwise side),
     * depth offset (along the facing direction), and y offset above the block floor.
     */
    public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
        /**
         * True when the slot lies within 3 blocks sideways and in depth, and 0..7 blocks up.
         */
        public boolean inLimits() {
            return Math.abs(perpOffset) <= 3 && Math.abs(depthOffset) <= 3 &&
                    yOffset >= 0 && yOffset <= 7;
        }
    }

    /**
     * Decides whether a body reads as a thin shell. An empty body counts as one; a body two or
     * more blocks deep along any horizontal facing does not; otherwise its depth must be positive
     * and at most 1.75 blocks.
     */
    private static boolean classifyThinShellBody(List<ModelBox> body) {
        if (body.isEmpty()) {
            return true;
        }
        int thin = 0;
        int total = 0;
        for (ModelBox b : body) {
            double hx = (b.maxX - b.minX) / 16.0;
            double hz = (b.maxZ - b.minZ) / 16.0;
            double hy = (b.maxY - b.minY) / 16.0;
            // Boxes with no height are skipped and do not count toward total.
            if (hy <= 1e-4) {
                continue;
            }
            total++;
            // 0.3126 blocks is 5/16 with a small margin, so a box five pixels thin still counts.
            if (Math.min(hx, hz) <= 0.3126) {
                thin++;
            }
        }
        // Largest depth of the body's bounds over all horizontal facings.
        double maxDepth = 0.0;
        // unionBlockLocal swaps X and Z for WEST and EAST, and depthAlongFacing then reads X for
        // those facings. Every facing therefore measures the body's model Z extent, in blocks.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            AABB b = null;
            for (ModelBox s : body) {
                b = unionBlockLocal(b, s, dir);
            }
            if (b != null) {
                maxDepth = Math.max(maxDepth, depthAlongFacing(b, dir));
            }
        }
        if (maxDepth >= 2.0) {
            return false;
        }
        if (total != 0 && thin * 2 >= total) {
            return maxDepth > 0.0 && maxDepth <= 1.75;
        }
        if (maxDepth <= 0.0) {
            return false;
        }
        return maxDepth <= 1.75;
    }

    private static double depthAlongFacing(AABB b, Direction dir) {
        return switch (dir) {
            case NORTH, SOUTH -> b.maxZ - b.minZ;
            case WEST, EAST -> b.maxX - b.minX;
            default -> 0.0;
        };
    }

    /**
     * True when at least half of the non-empty shapes are at most 5/32 of a block thick in X or Z.
     */
    private static boolean isThinShellLayer(Map<SlotKey, VoxelShape> layerBody) {
        int thin = 0;
        int total = 0;
        final double thinThreshold = 5.0 / 32.0;
        for (VoxelShape shape : layerBody.values()) {
            if (shape.isEmpty()) {
                continue;
            }
            total++;
            AABB b = shape.bounds();
            double hx = b.maxX - b.minX;
            double hz = b.maxZ - b.minZ;
            // The threshold is 5/32 of a block. The extra 0.001 keeps shapes at exactly 5/32
            // counted despite rounding in their bounds.
            if (Math.min(hx, hz) <= thinThreshold + 0.001) {
                thin++;
            }
        }
        // An empty layer, or one holding only empty shapes, is not thin.
        return total > 0 && thin * 2 >= total;
    }

    /**
     * World X offset of a slot in blocks. With perpDir EAST, depthDir NORTH and key (2, 1, 0),
     * this gives 2, and shellOffsetZ gives -1.
     */
    private static double shellOffsetX(Direction perpDir, Direction depthDir, SlotKey key) {
        return perpDir.getStepX() * key.perpOffset() + depthDir.getStepX() * key.depthOffset();
    }

    private static double shellOffsetZ(Direction perpDir, Direction depthDir, SlotKey key) {
        return perpDir.getStepZ() * key.perpOffset() + depthDir.getStepZ() * key.depthOffset();
    }

    /**
     * Approximate a footprint by rasterizing it onto a 1/16 grid. For each row along Z, we walk
     * across X and emit runs of occupied pixels; each run becomes one box spanning the bounds' height.
     */
    private static VoxelShape rasterizeFootprint(VoxelShape footprint, AABB b) {
        if (footprint.isEmpty()) {
            return Shapes.empty();
        }
        // The cell count is the bounds' size in pixels, at least one. Bounds 0.5 wide give 8
        // columns of 1/16.
        int nx = Math.max(1, (int) Math.round((b.maxX - b.minX) * 16.0));
        int nz = Math.max(1, (int) Math.round((b.maxZ - b.minZ) * 16.0));
        double sx = (b.maxX - b.minX) / nx;
        double sz = (b.maxZ - b.minZ) / nz;
        VoxelShape acc = Shapes.empty();
        for (int iz = 0; iz < nz; iz++) {
            double z0 = b.minZ + iz * sz;
            double z1 = z0 + sz;
            double zc = (z0 + z1) / 2.0;
            int runStart = -1;
            // ix goes up to nx with occ forced false there, so a run that reaches the far edge is
            // still closed and emitted.
            for (int ix = 0; ix <= nx; ix++) {
                // Each cell is sampled at its centre over the full height. Occupancy at any Y
                // fills the whole column up to the bounds' top.
                boolean occ = ix < nx && pixelOccupied(footprint, b.minX + (ix + 0.5) * sx, zc, b.minY, b.maxY);
                if (occ && runStart < 0) {
                    runStart = ix;
                } else if (!occ && runStart >= 0) {
                    // Joins stay unoptimized until the single optimize at the end.
                    acc = Shapes.joinUnoptimized(acc, Shapes.create(new AABB(
                            b.minX + runStart * sx, b.minY, z0,
                            b.minX + ix * sx, b.maxY, z1)), BooleanOp.OR);
                    runStart = -1;
                }
            }
        }
        return acc.optimize();
    }

    private static boolean pixelOccupied(VoxelShape footprint, double xc, double zc, double y0, double y1) {
        double e = 0.001;
        // The probe is a 0.002-block box rather than a point, so the AND test has a shape with
        // volume to intersect.
        AABB probe = new AABB(xc - e, y0, zc - e, xc + e, y1, zc + e);
        return Shapes.joinIsNotEmpty(footprint, Shapes.create(probe), BooleanOp.AND);
    }

    /**
     * Uses the same facing rotation as modelBoxToShape, shifted 8 pixels to the block centre and
     * divided by 16 to give blocks. Negation swaps min and max, and the min/max calls restore the
     * order. A null acc starts the union.
     */
    private static AABB unionBlockLocal(AABB acc, ModelBox m, Direction rot) {
        double x1 = m.minX, x2 = m.maxX, z1 = m.minZ, z2 = m.maxZ;
        double rx1;
        double rx2;
        double rz1;
        double rz2;
        switch (rot) {
            case SOUTH -> {
                rx1 = -x2;
                rx2 = -x1;
                rz1 = -z2;
                rz2 = -z1;
            }
            case WEST -> {
                rx1 = z1;
                rx2 = z2;
                rz1 = -x2;
                rz2 = -x1;
            }
            case EAST -> {
                rx1 = -z2;
                rx2 = -z1;
                rz1 = x1;
                rz2 = x2;
            }
            default -> {
                rx1 = x1;
                rx2 = x2;
                rz1 = z1;
                rz2 = z2;
            }
        }
        AABB a = new AABB(
                (8.0 + Math.min(rx1, rx2)) / 16.0,
                m.minY / 16.0,
                (8.0 + Math.min(rz1, rz2)) / 16.0,
                (8.0 + Math.max(rx1, rx2)) / 16.0,
                m.maxY / 16.0,
                (8.0 + Math.max(rz1, rz2)) / 16.0);
        return acc == null ? a : acc.minmax(a);
    }

    /**
     * Build one footprint slot at (perpN, depthN, yN) from the body cubes.
     * Returns Shapes.empty() if there are no body cubes or none of them reach the slot.
     */
    private static VoxelShape buildSlotShape(List<ModelBox> body, Direction rot, int perpN, int depthN, int yN) {
        if (body.isEmpty()) {
            return Shapes.empty();
        }
        VoxelShape acc = Shapes.empty();
        for (ModelBox m : body) {
            VoxelShape s = modelBoxToShape(m, rot, yN, perpN, depthN);
            if (s != null) {
                acc = Shapes.joinUnoptimized(acc, s, BooleanOp.OR);
            }
        }
        return acc.optimize();
    }

    /**
     * Build one footprint slot from typed solids. Axis-aligned solids take the plain box path;
     * oriented solids are voxelized at the offset slot once their bounds reach it.
     */
    private static VoxelShape buildBodySlot(List<OrientedCubeBaker.CollisionSolid> body, Direction rot,
            int perpN, int depthN, int yN) {
        if (body.isEmpty()) {
            return Shapes.empty();
        }
        VoxelShape acc = Shapes.empty();
        for (OrientedCubeBaker.CollisionSolid cs : body) {
            VoxelShape s;
            if (cs.oriented() == null) {
                s = modelBoxToShape(cs.bounds(), rot, yN, perpN, depthN);
            } else {
                // Cheap whole-slot rejection, then the voxelizer at the offset slot
                VoxelShape reach = modelBoxToShape(cs.bounds(), rot, yN, perpN, depthN);
                s = reach == null ? null
                        : OrientedCubeBaker.voxelizeSlot(cs.oriented(), rot, perpN, depthN, yN);
            }
            if (s != null && !s.isEmpty()) {
                acc = Shapes.joinUnoptimized(acc, s, BooleanOp.OR);
            }
        }
        return acc.optimize();
    }

    /**
     * For a non-empty bottom-slot shape, extend every box down to the floor (y=0).
     * Other shapes are returned unchanged.
     */
    private static VoxelShape floorFillClosedDoorSlot(VoxelShape closed, int yN) {
        if (closed.isEmpty() || yN != 0) {
            return closed;
        }
        VoxelShape acc = Shapes.empty();
        // Each box keeps its X, Z and top and is stretched down to y=0, so the bottom slot has no
        // gap under its lowest box.
        for (AABB b : closed.toAabbs()) {
            acc = Shapes.joinUnoptimized(acc, Shapes.create(new AABB(
                    b.minX, 0.0, b.minZ, b.maxX, b.maxY, b.maxZ)), BooleanOp.OR);
        }
        return acc.optimize();
    }

    /**
     * Single ModelBox in model space (1/16 block units around the anchor) → VoxelShape in
     * block-local space, positioned at footprint slot (perpOffset along rot's clockwise side,
     * depthOffset along rot, yOffset vertical). Returns null when nothing of the box lies in the slot.
     *
     * <p>X/Z are rotated around the block centre by facing:
     * NORTH (default) → (x, z)
     * SOUTH           → (-x, -z)
     * WEST            → (z, -x)
     * EAST            → (-z, x)
     */
    private static VoxelShape modelBoxToShape(ModelBox m, Direction rot, int yOffsetBlocks, int perpOffsetBlocks, int depthOffsetBlocks) {
        // Rotate the X/Z range by facing; min/max ordering is restored afterwards by the clamps.
        double x1 = m.minX, x2 = m.maxX, z1 = m.minZ, z2 = m.maxZ;
        double rx1, rx2, rz1, rz2;
        switch (rot) {
            case SOUTH -> {
                rx1 = -x2;
                rx2 = -x1;
                rz1 = -z2;
                rz2 = -z1;
            }
            case WEST -> { rx1 = z1; rx2 = z2; rz1 = -x2; rz2 = -x1; }
            case EAST -> { rx1 = -z2; rx2 = -z1; rz1 = x1; rz2 = x2; }
            default -> { rx1 = x1; rx2 = x2; rz1 = z1; rz2 = z2; }
        }
        // Shift to block-local coords (origin = block centre at 8)
        double dx1 = 8.0 + rx1;
        double dx2 = 8.0 + rx2;
        double dz1 = 8.0 + rz1;
        double dz2 = 8.0 + rz2;

        // Vertical: shift into yOffsetBlocks-of-16 slice.
        double sliceMin = yOffsetBlocks * 16.0;
        // Slot yN takes model Y from 16*yN to 16*yN+16. For yN 1, a box spanning 10..24 keeps
        // 16..24 and becomes 0..8 in the slot.
        double sliceMax = sliceMin + 16.0;
        double y1 = Math.max(sliceMin, m.minY);
        double y2 = Math.min(sliceMax, m.maxY);
        if (y2 <= y1) {
            return null; // entirely outside this layer
        }
        y1 -= sliceMin;
        y2 -= sliceMin;

        // Perpendicular + depth footprint slot offsets (in units of 16).
        if (perpOffsetBlocks != 0) {
            // Subtracting the offset pulls the model part that lies N blocks away back into this
            // block's 0..16 range. For NORTH, whose clockwise side is EAST, perp 1 turns a model X
            // range of 20..28 into 28..36, then 12..20, and the clamp leaves 12..16.
            Direction cw = rot.getClockWise();
            dx1 -= cw.getStepX() * perpOffsetBlocks * 16.0;
            dx2 -= cw.getStepX() * perpOffsetBlocks * 16.0;
            dz1 -= cw.getStepZ() * perpOffsetBlocks * 16.0;
            dz2 -= cw.getStepZ() * perpOffsetBlocks * 16.0;
        }
        if (depthOffsetBlocks != 0) {
            dx1 -= rot.getStepX() * depthOffsetBlocks * 16.0;
            dx2 -= rot.getStepX() * depthOffsetBlocks * 16.0;
            dz1 -= rot.getStepZ() * depthOffsetBlocks * 16.0;
            dz2 -= rot.getStepZ() * depthOffsetBlocks * 16.0;
        }

        // Snap every coordinate to the texel grid.
        dx1 = OrientedCubeBaker.snapMin(dx1);
        dx2 = OrientedCubeBaker.snapMax(dx2);
        dz1 = OrientedCubeBaker.snapMin(dz1);
        dz2 = OrientedCubeBaker.snapMax(dz2);
        y1 = OrientedCubeBaker.snapMin(y1);
        y2 = OrientedCubeBaker.snapMax(y2);

        // Clamp to [0,16]
        dx1 = Math.max(0, dx1); dx2 = Math.min(16, dx2);
        // Clamping comes after snapping. A box that ends at or beyond the slot edge collapses to
        // zero width and gives null, not an empty shape.
        if (dx2 <= dx1) {
            return null;
        }
        dz1 = Math.max(0, dz1); dz2 = Math.min(16, dz2);
        if (dz2 <= dz1) {
            return null;
        }
        y1 = Math.max(0, y1); y2 = Math.min(16, y2);
        if (y2 <= y1) {
            return null;
        }

        // Block.box takes pixel units, so 0..16 spans one block.
        return Block.box(dx1, y1, dz1, dx2, y2, dz2);
    }

    /** A rotation pivot point in model space. */
    public record Pivot(double x, double y, double z) {}

    /**
     * Rotate boxes about the Y axis through {@code pivot} by {@code angleDeg}, returning the
     * axis-aligned bounds of each rotated box. Returns an empty list when there are no boxes or no pivot.
     */
    private static List<ModelBox> swungCubes(List<ModelBox> cubes, Pivot pivot, double angleDeg) {
        // At 90° about a pivot at the origin, a box x 0..2, z 0..8 becomes x 0..8, z -2..0. Angles
        // that are not multiples of 90 give bounds larger than the box. Y and pivot.y are left
        // untouched.
        if (cubes.isEmpty() || pivot == null) {
            return List.of();
        }
        List<ModelBox> out = new ArrayList<>(cubes.size());
        double cos = Math.cos(Math.toRadians(angleDeg));
        double sin = Math.sin(Math.toRadians(angleDeg));
        for (ModelBox c : cubes) {
            double rx1 = c.minX - pivot.x, rx2 = c.maxX - pivot.x;
            double rz1 = c.minZ - pivot.z, rz2 = c.maxZ - pivot.z;
            // Rotation about Y maps (x, z) -> (x cos + z sin, -x sin + z cos); a box's rotated
            // extreme coordinates lie among its four corners. Entries alternate x, z.
            double[] corners = {
                    rx1 * cos + rz1 * sin, -rx1 * sin + rz1 * cos,
                    rx1 * cos + rz2 * sin, -rx1 * sin + rz2 * cos,
                    rx2 * cos + rz1 * sin, -rx2 * sin + rz1 * cos,
                    rx2 * cos + rz2 * sin, -rx2 * sin + rz2 * cos
            };
            double minX = Math.min(Math.min(corners[0], corners[2]), Math.min(corners[4], corners[6])) + pivot.x;
            double maxX = Math.max(Math.max(corners[0], corners[2]), Math.max(corners[4], corners[6])) + pivot.x;
            double minZ = Math.min(Math.min(corners[1], corners[3]), Math.min(corners[5], corners[7])) + pivot.z;
            double maxZ = Math.max(Math.max(corners[1], corners[3]), Math.max(corners[5], corners[7])) + pivot.z;
            out.add(new ModelBox(minX, c.minY, minZ, maxX, c.maxY, maxZ));
        }
        return out;
    }

    // Per-exterior door rotation settings.
    private record GeoConfig(double leftRotationDeg, double rightRotationDeg) {}

    /** Door rotation settings for an exterior type; every type currently uses the same values. */
    private static GeoConfig geoConfig(ResourceLocation type) {
        // The type argument is not read.
        return new GeoConfig(90.0, -90.0);
    }

    /** Axis-aligned box in model space (1/16 block units). */
    public record ModelBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}

    /**
     * Widen any axis whose extent is above zero but below 2 (in 1/16 units) to exactly 2,
     * centred on the original extent. Returns the same box when nothing changes.
     */
    public static ModelBox ensureMinCollisionThickness(ModelBox b) {
        // A null box passes through as null.
        if (b == null) {
            return null;
        }
        double[] x = expandThinExtent(b.minX(), b.maxX());
        double[] y = expandThinExtent(b.minY(), b.maxY());
        double[] z = expandThinExtent(b.minZ(), b.maxZ());
        if (x[0] == b.minX() && x[1] == b.maxX()
                && y[0] == b.minY() && y[1] == b.maxY()
                && z[0] == b.minZ() && z[1] == b.maxZ()) {
            return b;
        }
        return new ModelBox(x[0], y[0], z[0], x[1], y[1], z[1]);
    }

    private static double[] expandThinExtent(double min, double max) {
        double ext = max - min;
        // Extents at or below 1e-4 stay as they are, so flat boxes are not thickened. For example,
        // 2.5..3.0 has centre 2.75 and becomes 1.75..3.75.
        if (ext <= 1e-4 || ext >= 2.0) {
            return new double[]{min, max};
        }
        double c = (min + max) * 0.5;
        double half = 1.0;
        return new double[]{c - half, c + half};
    }

    /**
     * Geo cube → internal model space. Mirrors in X; Y and Z unchanged.
     */
    public static ModelBox geoBoxToInternal(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Mirroring swaps the ends, so geo X 2..5 becomes -5..-2.
        return new ModelBox(-maxX, minY, minZ, -minX, maxY, maxZ);
    }

    /** Pivot mapped into internal space (mirror in X only; Y and Z unchanged). */
    public static Pivot geoPivotToInternal(double px, double py, double pz) {
        return new Pivot(-px, py, pz);
    }

    /**
     * Thickens thin panels by default.
     */
    public static ModelBox parseGeoCube(JsonObject cube) {
        return parseGeoCube(cube, true);
    }

    public static ModelBox parseGeoCube(JsonObject cube, boolean inflatePanelLike) {
        // Cubes without a full origin and size yield no box.
        var origin = cube.getAsJsonArray("origin");
        var size = cube.getAsJsonArray("size");
        // A cube with no origin or size, or with fewer than three values in either, yields null.
        if (origin == null || size == null || origin.size() < 3 || size.size() < 3) {
            return null;
        }
        double ox = origin.get(0).getAsDouble();
        double oy = origin.get(1).getAsDouble();
        double oz = origin.get(2).getAsDouble();
        double sx = size.get(0).getAsDouble();
        double sy = size.get(1).getAsDouble();
        double sz = size.get(2).getAsDouble();
        boolean rotated = false;
        double rx = 0.0;
        double ry = 0.0;
        double rz = 0.0;
        if (cube.has("rotation")) {
            var rot = cube.getAsJsonArray("rotation");
            if (rot != null && rot.size() >= 3) {
                rx = rot.get(0).getAsDouble();
                ry = rot.get(1).getAsDouble();
                rz = rot.get(2).getAsDouble();
                // An all-zero rotation counts as unrotated.
                rotated = (rx != 0.0 || ry != 0.0 || rz != 0.0);
            }
        }
        if (!rotated) {
            ModelBox raw = geoBoxToInternal(ox, oy, oz, ox + sx, oy + sy, oz + sz);
            return inflatePanelLike ? ensureMinCollisionThickness(raw) : raw;
        }
        // Without a usable pivot, the cube rotates about its origin.
        double px = ox;
        double py = oy;
        double pz = oz;
        if (cube.has("pivot")) {
            var piv = cube.getAsJsonArray("pivot");
            if (piv != null && piv.size() >= 3) {
                px = piv.get(0).getAsDouble();
                py = piv.get(1).getAsDouble();
                pz = piv.get(2).getAsDouble();
            }
        }
        ModelBox raw = rotatedAabb(ox, oy, oz, ox + sx, oy + sy, oz + sz, px, py, pz, rx, ry, rz);
        // Thickening here applies to the already rotated bounds, not to the cube itself.
        raw = inflatePanelLike ? ensureMinCollisionThickness(raw) : raw;
        return raw;
    }

    /**
     * Parses a cube as a collision solid. Unrotated cubes and rotations that
     * {@link OrientedCubeBaker#axisAlignedDegrees} accepts become plain boxes via
     * {@link #parseGeoCube}; any other rotation keeps its oriented form for
     * {@link OrientedCubeBaker}. Returns null where parseGeoCube would.
     */
    public static OrientedCubeBaker.CollisionSolid parseCollisionSolid(
            JsonObject cube, boolean inflatePanelLike) {
        var origin = cube.getAsJsonArray("origin");
        var size = cube.getAsJsonArray("size");
        if (origin == null || size == null || origin.size() < 3 || size.size() < 3) {
            return null;
        }
        boolean rotated = false;
        double rx = 0.0;
        double ry = 0.0;
        double rz = 0.0;
        if (cube.has("rotation")) {
            var rot = cube.getAsJsonArray("rotation");
            if (rot != null && rot.size() >= 3) {
                rx = rot.get(0).getAsDouble();
                ry = rot.get(1).getAsDouble();
                rz = rot.get(2).getAsDouble();
                rotated = (rx != 0.0 || ry != 0.0 || rz != 0.0);
            }
        }
        // Axis-aligned rotations go through parseGeoCube, which reads the JSON again and uses
        // rotatedAabb.
        if (!rotated || OrientedCubeBaker.axisAlignedDegrees(rx, ry, rz)) {
            ModelBox box = parseGeoCube(cube, inflatePanelLike);
            return box == null ? null : OrientedCubeBaker.CollisionSolid.ofBox(box);
        }
        double ox = origin.get(0).getAsDouble();
        double oy = origin.get(1).getAsDouble();
        double oz = origin.get(2).getAsDouble();
        double sx = size.get(0).getAsDouble();
        double sy = size.get(1).getAsDouble();
        double sz = size.get(2).getAsDouble();
        double px = ox;
        double py = oy;
        double pz = oz;
        if (cube.has("pivot")) {
            var piv = cube.getAsJsonArray("pivot");
            if (piv != null && piv.size() >= 3) {
                px = piv.get(0).getAsDouble();
                py = piv.get(1).getAsDouble();
                pz = piv.get(2).getAsDouble();
            }
        }
        // Unlike the rotated path in parseGeoCube, thickening happens before rotation, in the
        // cube's own frame.
        ModelBox local = geoBoxToInternal(ox, oy, oz, ox + sx, oy + sy, oz + sz);
        if (inflatePanelLike) {
            local = ensureMinCollisionThickness(local);
        }
        Pivot pivot = geoPivotToInternal(px, py, pz);
        OrientedCubeBaker.Oriented oriented = new OrientedCubeBaker.Oriented(
                local.minX(), local.minY(), local.minZ(), local.maxX(), local.maxY(), local.maxZ(),
                pivot.x(), pivot.y(), pivot.z(), rx, ry, rz);
        // buildBodySlot tests these bounds before it voxelizes.
        return new OrientedCubeBaker.CollisionSolid(OrientedCubeBaker.aabb(oriented), oriented);
    }

    /**
     * Axis-aligned bounds, in internal space, of a geo cube rotated about {@code (px,py,pz)}.
     * The corners are mirrored in X first, then rotated about X, Y and Z in that order, with the
     * X and Y angles negated.
     */
    private static ModelBox rotatedAabb(double x1, double y1, double z1, double x2, double y2, double z2,
            double px, double py, double pz,
            double rxDeg, double ryDeg, double rzDeg) {
        // Only the X and Y angles are negated, not Z. Changing which signs flip changes the
        // rotation direction of every rotated cube's bounds.
        double ax = Math.toRadians(-rxDeg);
        double ay = Math.toRadians(-ryDeg);
        double az = Math.toRadians(rzDeg);
        double cosX = Math.cos(ax), sinX = Math.sin(ax);
        double cosY = Math.cos(ay), sinY = Math.sin(ay);
        double cosZ = Math.cos(az), sinZ = Math.sin(az);
        double mpx = -px; // pivot X mirrored into internal space
        // Corners are mirrored here, so -x2 is the smaller internal X.
        double[] xs = {-x2, -x1};
        double[] ys = {y1, y2};
        double[] zs = {z1, z2};
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        // All eight corners are rotated. The extremes of a rotated box lie among its corners, so
        // their min and max give exact bounds.
        for (double cx : xs) {
            for (double cy : ys) {
                for (double cz : zs) {
                    double dx = cx - mpx;
                    double dy = cy - py;
                    double dz = cz - pz;
                    // The X rotation comes first. With rx 90 the angle becomes -90°, so (y, z)
                    // turns into (z, -y).
                    double y1r = dy * cosX - dz * sinX;
                    double z1r = dy * sinX + dz * cosX;
                    double x2r = dx * cosY + z1r * sinY;
                    double z2r = -dx * sinY + z1r * cosY;
                    // The Y rotation leaves y unchanged, so the Z step takes its y from the X
                    // step.
                    double x3r = x2r * cosZ - y1r * sinZ;
                    double y3r = x2r * sinZ + y1r * cosZ;
                    double wx = x3r + mpx;
                    double wy = y3r + py;
                    double wz = z2r + pz;
                    if (wx < minX) minX = wx;
                    if (wx > maxX) maxX = wx;
                    if (wy < minY) minY = wy;
                    if (wy > maxY) maxY = wy;
                    if (wz < minZ) minZ = wz;
                    if (wz > maxZ) maxZ = wz;
                }
            }
        }
        return new ModelBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

}
