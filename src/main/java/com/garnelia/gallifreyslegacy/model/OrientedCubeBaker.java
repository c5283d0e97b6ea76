package com.garnelia.gallifreyslegacy.model;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Oriented-collision math for TARDIS geo cubes that carry a rotation: a
 * containment predicate, mappings into internal geo space, per-cell
 * voxelization, and the rotated AABB and edges of a cube.
 *
 * <p>Pure math and shape construction, no game state.
 */
public final class OrientedCubeBaker {

    /** Snap tolerance in geo units used by {@link #snapMin} and {@link #snapMax}. */
    private static final double SNAP_SLOP = 0.15;

    private OrientedCubeBaker() {}

    /** One oriented cube: the geo AABB plus the pivot rotation in degrees. */
    public record Oriented(
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ,
            double pivotX, double pivotY, double pivotZ,
            double rxDeg, double ryDeg, double rzDeg) {}

    /** A collision solid: its bounds plus, for rotated cubes, the oriented cube. */
    public record CollisionSolid(TardisExteriorShapes.ModelBox bounds, @Nullable Oriented oriented) {
        /**
         * An unrotated box: bounds only, with oriented left null.
         */
        public static CollisionSolid ofBox(TardisExteriorShapes.ModelBox box) {
            return new CollisionSolid(box, null);
        }

        @Nullable
        public Oriented oriented() {
            // Null for plain boxes. Callers must check for null before doing oriented math.
            return oriented;
        }
    }

    /** Segment between two points. */
    public record Segment(double x1, double y1, double z1, double x2, double y2, double z2) {}

    // ---- pure rotated containment ----

    /** True iff every component is a right-angle multiple (within float noise). */
    public static boolean axisAlignedDegrees(double rx, double ry, double rz) {
        return rightAngle(rx) && rightAngle(ry) && rightAngle(rz);
    }

    private static boolean rightAngle(double deg) {
        // % keeps the sign of the angle, hence abs. Values near 0 and near 90 both count, within
        // 0.05 degrees. For example, 180.02 gives 0.02 (true), -89.97 gives 89.97 (true), and 45
        // is false.
        double m = Math.abs(deg % 90.0);
        return m < 0.05 || m > 89.95;
    }

    /** Snap a coordinate DOWN to the grid when within {@link #SNAP_SLOP} above it. */
    public static double snapMin(double v) {
        // The 1e-4 nudge lets a value a hair under an integer floor to that integer. Examples:
        // 2.99995 snaps to 3, 3.1 snaps to 3, and 3.2 stays 3.2.
        double f = Math.floor(v + 1e-4);
        return (v - f) <= SNAP_SLOP ? f : v;
    }

    /** Snap a coordinate UP to the grid when within {@link #SNAP_SLOP} below it. */
    public static double snapMax(double v) {
        // Mirror of snapMin. Examples: 5.00005 snaps to 5, 4.9 snaps to 5, and 4.8 stays 4.8.
        double c = Math.ceil(v - 1e-4);
        return (c - v) <= SNAP_SLOP ? c : v;
    }

    /**
     * True iff the point lies inside the oriented cube: the point is
     * rotated back about the pivot (inverse of {@link #forward}) and
     * tested against the cube's AABB with a small tolerance.
     */
    public static boolean contains(double x, double y, double z, Oriented c) {
        // The angle signs match forward, and the rotations are undone in reverse order (Z, then Y,
        // then X), so this is the exact inverse of forward. Change both together.
        double rxn = Math.toRadians(-c.rxDeg);
        double ryn = Math.toRadians(-c.ryDeg);
        double rzn = Math.toRadians(c.rzDeg);
        double dx = x - c.pivotX;
        double dy = y - c.pivotY;
        double dz = z - c.pivotZ;
        double a = Math.cos(rzn), b = Math.sin(rzn);
        double x1 = dx * a + dy * b;
        double y1 = -dx * b + dy * a;
        double z1 = dz;
        double e = Math.cos(ryn), f = Math.sin(ryn);
        double x2 = x1 * e - z1 * f;
        double z2 = x1 * f + z1 * e;
        double y2 = y1;
        double h = Math.cos(rxn), i = Math.sin(rxn);
        double u = y2 * h + z2 * i;
        double bz = -y2 * i + z2 * h;
        double bx = x2;
        double by = u;
        double px = bx + c.pivotX;
        double py = by + c.pivotY;
        double pz = bz + c.pivotZ;
        // Points lying on a face, such as pixel centres on a cube boundary, count as inside.
        final double m = 1e-4;
        return px >= c.minX - m && px <= c.maxX + m
            && py >= c.minY - m && py <= c.maxY + m
            && pz >= c.minZ - m && pz <= c.maxZ + m;
    }

    // ---- internal-space mapping ----

    /** Map a cardinal horizontal position (centred on 8) to internal axis space for {@code facing}. */
    public static double[] cardinalToInternal(double cx, double cz, Direction facing) {
        // Block-local units are 0..16, so 8 is the centre. Example with (10, 8): NORTH gives (2,
        // 0), SOUTH (-2, 0), EAST (0, -2), WEST (0, 2). Any non-horizontal facing takes the NORTH
        // branch.
        double rx = cx - 8.0;
        double rz = cz - 8.0;
        return switch (facing) {
            case SOUTH -> new double[]{-rx, -rz};
            case WEST -> new double[]{-rz, rx};
            case EAST -> new double[]{rz, -rx};
            default -> new double[]{rx, rz};
        };
    }

    /** Slot-local position → internal space, offset by {@code perp} blocks sideways (clockwise
     *  of {@code facing}), {@code depth} blocks along {@code facing} and {@code yOffset} blocks up. */
    public static double[] internalFromSlot(double sx, double sy, double sz,
                                            Direction facing, int perp, int depth, int yOffset) {
        Direction side = facing.getClockWise();
        // Each step is one block of 16 units. Example: facing NORTH with perp 1 makes side EAST,
        // so cx = sx + 16.
        double cx = sx + side.getStepX() * perp * 16.0 + facing.getStepX() * depth * 16.0;
        double cz = sz + side.getStepZ() * perp * 16.0 + facing.getStepZ() * depth * 16.0;
        double[] xz = cardinalToInternal(cx, cz, facing);
        // The y offset is 16 units per block; y takes no rotation.
        return new double[]{xz[0], sy + yOffset * 16.0, xz[1]};
    }

    /** Console-local position → internal space. */
    public static double[] internalFromConsole(double wx, double wy, double wz, Direction facing) {
        double[] xz = cardinalToInternal(wx, wz, facing);
        return new double[]{xz[0], wy, xz[1]};
    }

    // ---- rasterization ----

    /** Rasterize one oriented cube into a slot cell: each (x,z) column is sampled at its
     *  pixel centres, its occupied y range taken, and adjacent columns along x with the
     *  same range merged into one box. */
    public static VoxelShape voxelizeSlot(Oriented c, Direction facing, int perp, int depth,
                                          int yOffset) {
        VoxelShape out = Shapes.empty();
        // A 16×16×16 sample grid means up to 4096 contains calls per cell.
        for (int iz = 0; iz < 16; iz++) {
            int runStart = -1;
            double runLo = 0.0;
            double runHi = 0.0;
            // ix == 16 is a sentinel with no hit, so a run still open at the cell edge is always
            // flushed.
            for (int ix = 0; ix <= 16; ix++) {
                double yLo = Double.POSITIVE_INFINITY;
                double yHi = Double.NEGATIVE_INFINITY;
                boolean hit = false;
                if (ix < 16) {
                    // The x/z mapping does not depend on y, so it is computed once per column with
                    // sy = 0. The y term is added per sample, matching internalFromSlot's yOffset
                    // * 16.
                    double[] at = internalFromSlot(ix + 0.5, 0.0, iz + 0.5, facing, perp, depth, yOffset);
                    for (int iy = 0; iy < 16; iy++) {
                        if (contains(at[0], yOffset * 16.0 + iy + 0.5, at[2], c)) {
                            hit = true;
                            yLo = Math.min(yLo, iy);
                            // A column keeps only the min and max of its hit samples. Hits at iy 2
                            // and 10 become one solid span from 2 to 11, filling any gap between.
                            yHi = Math.max(yHi, iy + 1.0);
                        }
                    }
                }
                // Columns merge only when both bounds match the open run within 1e-4.
                boolean same = hit && runStart >= 0
                        && Math.abs(yLo - runLo) < 1e-4 && Math.abs(yHi - runHi) < 1e-4;
                if (hit && runStart < 0) {
                    runStart = ix;
                    runLo = yLo;
                    runHi = yHi;
                } else if (hit && !same) {
                    out = Shapes.joinUnoptimized(out,
                            Block.box(runStart, runLo, iz, ix, runHi, iz + 1), BooleanOp.OR);
                    runStart = ix;
                    runLo = yLo;
                    runHi = yHi;
                } else if (!hit && runStart >= 0) {
                    out = Shapes.joinUnoptimized(out,
                            Block.box(runStart, runLo, iz, ix, runHi, iz + 1), BooleanOp.OR);
                    runStart = -1;
                }
            }
        }
        // Built with joinUnoptimized and optimized once at the end, which avoids re-optimizing
        // after each join.
        return out.isEmpty() ? out : out.optimize();
    }

    /** Rasterize one oriented cube into the console cell whose origin is
     *  ({@code wx0}, {@code wy0}, {@code wz0}), merging columns as {@link #voxelizeSlot} does. */
    public static VoxelShape voxelizeConsoleCell(Oriented c, Direction facing,
                                                 double wx0, double wy0, double wz0) {
        // Same scan as voxelizeSlot, but every sample is mapped from console-local world units
        // starting at wx0/wy0/wz0. The boxes stay cell-local (0..16).
        VoxelShape out = Shapes.empty();
        for (int iz = 0; iz < 16; iz++) {
            int runStart = -1;
            double runLo = 0.0;
            double runHi = 0.0;
            for (int ix = 0; ix <= 16; ix++) {
                double yLo = Double.POSITIVE_INFINITY;
                double yHi = Double.NEGATIVE_INFINITY;
                boolean hit = false;
                if (ix < 16) {
                    for (int iy = 0; iy < 16; iy++) {
                        double[] in = internalFromConsole(
                                wx0 + ix + 0.5, wy0 + iy + 0.5, wz0 + iz + 0.5, facing);
                        if (contains(in[0], in[1], in[2], c)) {
                            hit = true;
                            yLo = Math.min(yLo, iy);
                            yHi = Math.max(yHi, iy + 1.0);
                        }
                    }
                }
                boolean same = hit && runStart >= 0
                        && Math.abs(yLo - runLo) < 1e-4 && Math.abs(yHi - runHi) < 1e-4;
                if (hit && runStart < 0) {
                    runStart = ix;
                    runLo = yLo;
                    runHi = yHi;
                } else if (hit && !same) {
                    out = Shapes.joinUnoptimized(out,
                            Block.box(runStart, runLo, iz, ix, runHi, iz + 1), BooleanOp.OR);
                    runStart = ix;
                    runLo = yLo;
                    runHi = yHi;
                } else if (!hit && runStart >= 0) {
                    out = Shapes.joinUnoptimized(out,
                            Block.box(runStart, runLo, iz, ix, runHi, iz + 1), BooleanOp.OR);
                    runStart = -1;
                }
            }
        }
        return out.isEmpty() ? out : out.optimize();
    }

    // ---- edge analytics ----

    /** AABB of one oriented cube's rotated corners. */
    public static TardisExteriorShapes.ModelBox aabb(Oriented c) {
        // The box bounds all eight rotated corners, so a rotated cube's AABB is larger than the
        // cube itself.
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (double x : new double[]{c.minX, c.maxX}) {
            for (double y : new double[]{c.minY, c.maxY}) {
                for (double z : new double[]{c.minZ, c.maxZ}) {
                    double[] p = forward(x, y, z, c);
                    if (p[0] < minX) minX = p[0];
                    if (p[0] > maxX) maxX = p[0];
                    if (p[1] < minY) minY = p[1];
                    if (p[1] > maxY) maxY = p[1];
                    if (p[2] < minZ) minZ = p[2];
                    if (p[2] > maxZ) maxZ = p[2];
                }
            }
        }
        return new TardisExteriorShapes.ModelBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The cube's twelve rotated edges (each [x1,y1,z1,x2,y2,z2]). */
    public static double[][] edgesInternal(Oriented c) {
        double[] xs = {c.minX, c.maxX};
        double[] ys = {c.minY, c.maxY};
        double[] zs = {c.minZ, c.maxZ};
        // Corner index = 4·xi + 2·yi + zi, where each bit selects min (0) or max (1) on that axis.
        double[][] corners = new double[8][];
        int i = 0;
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    corners[i++] = forward(x, y, z, c);
                }
            }
        }
        // Each pair differs in exactly one bit. The first four pairs are z edges, the next four y
        // edges, and the last four x edges, giving the cube's twelve edges.
        int[][] pairs = {{0,1},{2,3},{4,5},{6,7},{0,2},{1,3},{4,6},{5,7},{0,4},{1,5},{2,6},{3,7}};
        double[][] out = new double[pairs.length][];
        for (int k = 0; k < pairs.length; k++) {
            double[] a = corners[pairs[k][0]];
            double[] b = corners[pairs[k][1]];
            out[k] = new double[]{a[0], a[1], a[2], b[0], b[1], b[2]};
        }
        return out;
    }

    /** Forward transform: rotate a cube-space point about the pivot (X, then Y, then Z). */
    private static double[] forward(double x, double y, double z, Oriented c) {
        // X and Y angles are negated and Z is not. contains relies on these exact signs and this
        // order.
        double rxn = Math.toRadians(-c.rxDeg);
        double ryn = Math.toRadians(-c.ryDeg);
        double rzn = Math.toRadians(c.rzDeg);
        double dx = x - c.pivotX, dy = y - c.pivotY, dz = z - c.pivotZ;
        double e = Math.cos(rxn), f = Math.sin(rxn);
        double y1 = dy * e - dz * f, z1 = dy * f + dz * e;
        double g = Math.cos(ryn), h = Math.sin(ryn);
        double x2 = dx * g + z1 * h, z2 = -dx * h + z1 * g;
        double a = Math.cos(rzn), b = Math.sin(rzn);
        double x3 = x2 * a - y1 * b, y3 = x2 * b + y1 * a;
        return new double[]{x3 + c.pivotX, y3 + c.pivotY, z2 + c.pivotZ};
    }
}
