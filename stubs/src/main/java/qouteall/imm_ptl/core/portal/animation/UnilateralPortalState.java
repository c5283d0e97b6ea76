// Stand-in for Immersive Portals' UnilateralPortalState: one side of a portal (its plane's axes and size).
package qouteall.imm_ptl.core.portal.animation;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record UnilateralPortalState(ResourceKey<Level> dimension, Vec3 position, Vec3 axisW, Vec3 axisH, double width, double height) {
    public Vec3 getNormal() {
        return axisW.cross(axisH).normalize();
    }
}
