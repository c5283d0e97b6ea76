// Stand-in for Minecraft's Shapes: building and combining box-union shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public interface DoubleLineConsumer { void consume(double x1, double y1, double z1, double x2, double y2, double z2); }

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape create(AABB b) { return create(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    /**
     * Takes block units like Minecraft's Shapes.box but skips its check: Minecraft throws
     * IllegalArgumentException when a min exceeds its max, while here such bounds give the empty
     * shape.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return create(x1, y1, z1, x2, y2, z2); }
    public static VoxelShape or(VoxelShape a, VoxelShape b) { return join(a, b, BooleanOp.OR); }
    public static VoxelShape or(VoxelShape a, VoxelShape... more) { VoxelShape s = a; for (VoxelShape m : more) s = or(s, m); return s; }
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) { return join(a, b, op); }
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) { return !join(a, b, op).isEmpty(); }

    /** Cuts space along every box edge of both shapes and keeps each cell the op accepts. */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException("op must be false for (false, false)");
        if (op == BooleanOp.OR && (a.isEmpty() || b.isEmpty())) return a.isEmpty() ? b : a;
        TreeSet<Double> xs = new TreeSet<>(), ys = new TreeSet<>(), zs = new TreeSet<>();
        for (VoxelShape s : List.of(a, b)) for (AABB x : s.boxes) { xs.add(x.minX); xs.add(x.maxX); ys.add(x.minY); ys.add(x.maxY); zs.add(x.minZ); zs.add(x.maxZ); }
        Double[] X = xs.toArray(Double[]::new), Y = ys.toArray(Double[]::new), Z = zs.toArray(Double[]::new);
        List<AABB> out = new ArrayList<>();
        for (int i = 0; i + 1 < X.length; i++) for (int j = 0; j + 1 < Y.length; j++) {
            int start = -1;
            for (int k = 0; k + 1 <= Z.length; k++) {
                boolean in = false;
                if (k + 1 < Z.length) {
                    double cx = (X[i] + X[i + 1]) / 2, cy = (Y[j] + Y[j + 1]) / 2, cz = (Z[k] + Z[k + 1]) / 2;
                    in = op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz));
                }
                if (in && start < 0) start = k;
                if (!in && start >= 0) { out.add(new AABB(X[i], Y[j], Z[start], X[i + 1], Y[j + 1], Z[k])); start = -1; }
            }
        }
        return out.isEmpty() ? EMPTY : new VoxelShape(out);
    }

    private static boolean inside(VoxelShape s, double x, double y, double z) {
        for (AABB b : s.boxes) if (b.contains(x, y, z)) return true;
        return false;
    }
}
