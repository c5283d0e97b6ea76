// Stand-in for Immersive Portals' RectangularPortalShape: the portal's rectangle in its plane.
package qouteall.imm_ptl.core.portal.shape;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.animation.UnilateralPortalState;

public final class RectangularPortalShape implements PortalShape {
    public static final RectangularPortalShape INSTANCE = new RectangularPortalShape();

    private RectangularPortalShape() {
    }

    /** Whether the box, seen along the normal, overlaps the rectangle. */
    @Override
    public boolean isBoxInPortalProjection(UnilateralPortalState state, AABB box) {
        return overlaps(state, box, state.axisW(), state.width()) && overlaps(state, box, state.axisH(), state.height());
    }

    private static boolean overlaps(UnilateralPortalState state, AABB box, Vec3 axis, double size) {
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (double x : new double[]{box.minX, box.maxX}) {
            for (double y : new double[]{box.minY, box.maxY}) {
                for (double z : new double[]{box.minZ, box.maxZ}) {
                    double d = new Vec3(x, y, z).subtract(state.position()).dot(axis);
                    min = Math.min(min, d);
                    max = Math.max(max, d);
                }
            }
        }
        return min < size / 2 && max > -size / 2;
    }

    /** The box around the rectangle's corners, a little smaller in the plane when asked, grown by boxExpand. */
    @Override
    public AABB getBoundingBox(UnilateralPortalState state, boolean shrinkABit, double boxExpand) {
        double w = shrinkABit ? state.width() / 2 - 0.01 : state.width() / 2;
        double h = shrinkABit ? state.height() / 2 - 0.01 : state.height() / 2;
        Vec3 dw = state.axisW().scale(w), dh = state.axisH().scale(h);
        Vec3 o = state.position();
        AABB box = new AABB(o.add(dw).add(dh), o.subtract(dw).subtract(dh))
                .minmax(new AABB(o.add(dw).subtract(dh), o.subtract(dw).add(dh)));
        return box.inflate(boxExpand);
    }
}
