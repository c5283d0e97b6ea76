package com.garnelia.gallifreyslegacy.client.light;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Portal aperture: only light the room BEHIND the window.</b>
 *
 * <p>A cell counts as behind the opening when its centre lies on the far side of the seam plane
 * (against the normal) and within the rectangular opening, plus a small border.
 *
 * <p>No Minecraft client classes are referenced; the geometry uses plain
 * {@link net.minecraft.world.phys.Vec3} maths only.
 */
public final class PortalAperture {
    private PortalAperture() {
    }

    /**
     * @param pos          candidate lit interior cell
     * @param anchor       point the seam plane passes through
     * @param normal       seam normal; cells on its negative side are behind the opening
     * @param axisW        width axis (defaults to +X when missing or zero)
     * @param axisH        height axis (defaults to +Y when missing or zero)
     * @param halfWidth    half the opening width in blocks
     * @param halfHeight   half the opening height in blocks
     * @return true when {@code pos} is inside the far-side opening window and should stay lit
     */
    public static boolean behindOpening(BlockPos pos, Vec3 anchor, Vec3 normal,
                                        Vec3 axisW, Vec3 axisH, double halfWidth, double halfHeight) {
        if (pos == null || anchor == null || normal == null || normal.lengthSqr() < 1.0e-8) {
            return false;
        }
        // Normalised so d, dw and dh are in blocks. The axes are used as given and are not made
        // perpendicular to n or to each other.
        Vec3 n = normal.normalize();
        Vec3 w = (axisW == null || axisW.lengthSqr() < 1.0e-8) ? new Vec3(1, 0, 0) : axisW.normalize();
        Vec3 h = (axisH == null || axisH.lengthSqr() < 1.0e-8) ? new Vec3(0, 1, 0) : axisH.normalize();
        // Measured from the cell centre: BlockPos(0, 0, 0) gives (0.5, 0.5, 0.5).
        Vec3 rel = Vec3.atCenterOf(pos).subtract(anchor);
        double d = rel.dot(n);
        // Behind the seam plane only (small epsilon so a cell exactly on the plane doesn't flicker)
        if (d >= -0.05) {
            return false;
        }
        double dw = rel.dot(w);
        double dh = rel.dot(h);
        // Small border so corner blocks clipped by the projection seam still survive.
        final double border = 0.51;
        return Math.abs(dw) <= halfWidth + border && Math.abs(dh) <= halfHeight + border;
    }
}
