// Stand-in for Minecraft's VoxelShape: a union of boxes (block-local units) that really computes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB x : boxes) b = b.minmax(x);
        return b;
    }
    public double min(Direction.Axis a) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(a); }
    public double max(Direction.Axis a) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(a); }
    public VoxelShape move(double x, double y, double z) { return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList()); }
    /**
     * Returns the shape unchanged, whereas Minecraft rebuilds it by OR-ing its boxes together.
     */
    public VoxelShape optimize() { return this; }
    /** The first face of this shape, placed at {@code pos}, that the segment meets; null when missed. */
    public net.minecraft.world.phys.BlockHitResult clip(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, net.minecraft.core.BlockPos pos) {
        // Unlike Minecraft, gives no null result for a near-zero-length segment and no inside hit
        // at the start when the segment begins within the shape.
        net.minecraft.world.phys.BlockHitResult best = null;
        double bestD = Double.MAX_VALUE;
        for (AABB box : boxes) {
            AABB b = box.move(pos);
            var hit = b.clip(from, to);
            if (hit.isEmpty() || hit.get().distanceToSqr(from) >= bestD) continue;
            net.minecraft.world.phys.Vec3 h = hit.get();
            bestD = h.distanceToSqr(from);
            double e = 1.0E-7;
            Direction face = Math.abs(h.x - b.minX) < e ? Direction.WEST : Math.abs(h.x - b.maxX) < e ? Direction.EAST
                    : Math.abs(h.y - b.minY) < e ? Direction.DOWN : Math.abs(h.y - b.maxY) < e ? Direction.UP
                    : Math.abs(h.z - b.minZ) < e ? Direction.NORTH : Direction.SOUTH;
            best = new net.minecraft.world.phys.BlockHitResult(h, face, pos, b.contains(from));
        }
        return best;
    }
    public void forAllBoxes(Shapes.DoubleLineConsumer c) { for (AABB b : boxes) c.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
}
