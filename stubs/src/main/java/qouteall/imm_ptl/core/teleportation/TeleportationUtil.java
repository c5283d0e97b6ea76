// Stand-in for Immersive Portals' TeleportationUtil: only the result type this mod names.
package qouteall.imm_ptl.core.teleportation;

import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.Portal;

public class TeleportationUtil {
    public record Teleportation(Portal portal, Vec3 lastFrameEyePos, Vec3 thisFrameEyePos) {
    }
}
