// Stand-in for Immersive Portals' Plane (q_misc_util): a point and a normal.
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

public record Plane(Vec3 pos, Vec3 normal) {
}
