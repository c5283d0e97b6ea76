// Stand-in for Immersive Portals' DQuaternion (q_misc_util): a double-precision rotation quaternion.
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public record DQuaternion(double x, double y, double z, double w) {
    public static final DQuaternion identity = new DQuaternion(0, 0, 0, 1);

    /** Rotation by {@code degrees} about {@code axis} (right-handed). */
    public static DQuaternion rotationByDegrees(Vec3 axis, double degrees) {
        double half = Math.toRadians(degrees) / 2;
        Vec3 a = axis.normalize();
        double s = Math.sin(half);
        return new DQuaternion(a.x * s, a.y * s, a.z * s, Math.cos(half));
    }

    /** This rotation applied after {@code other}: {@code this * other}. */
    public DQuaternion hamiltonProduct(DQuaternion o) {
        return new DQuaternion(
                w * o.x + x * o.w + y * o.z - z * o.y,
                w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w,
                w * o.w - x * o.x - y * o.y - z * o.z);
    }

    public DQuaternion getConjugated() {
        return new DQuaternion(-x, -y, -z, w);
    }

    public Vec3 rotate(Vec3 v) {
        DQuaternion r = hamiltonProduct(new DQuaternion(v.x, v.y, v.z, 0)).hamiltonProduct(getConjugated());
        return new Vec3(r.x, r.y, r.z);
    }

    public double getRotatingAngleDegrees() {
        return Math.toDegrees(2 * Math.acos(Math.max(-1, Math.min(1, w))));
    }

    public Vec3 getRotatingAxis() {
        double s = Math.sqrt(x * x + y * y + z * z);
        return s < 1e-9 ? new Vec3(0, 1, 0) : new Vec3(x / s, y / s, z / s);
    }

    public Quaternionf toMcQuaternion() {
        return new Quaternionf((float) x, (float) y, (float) z, (float) w);
    }
}
