// Stand-in for Immersive Portals' PortalManipulation: builds portals on a box face.
package qouteall.imm_ptl.core.portal;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class PortalManipulation {
    /** Places the portal on the face of {@code area} that {@code facing} points out of, facing that way. */
    public static void setPortalOrthodoxShape(Portal portal, Direction facing, AABB area) {
        Vec3 normal = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Vec3 center = area.getCenter();
        double halfX = (area.maxX - area.minX) / 2, halfY = (area.maxY - area.minY) / 2, halfZ = (area.maxZ - area.minZ) / 2;
        Vec3 origin = center.add(normal.x * halfX, normal.y * halfY, normal.z * halfZ);
        Vec3 axisH = facing.getAxis() == Direction.Axis.Y ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 axisW = axisH.cross(normal);
        portal.setOriginPos(origin);
        portal.setOrientationAndSize(axisW, axisH, size(area, axisW), size(area, axisH));
    }

    private static double size(AABB area, Vec3 axis) {
        return Math.abs(axis.x) * (area.maxX - area.minX) + Math.abs(axis.y) * (area.maxY - area.minY)
                + Math.abs(axis.z) * (area.maxZ - area.minZ);
    }

    public static Portal createOrthodoxPortal(EntityType<Portal> entityType, ServerLevel fromWorld, ServerLevel toWorld,
                                              Direction facing, AABB portalArea, Vec3 destination) {
        Portal portal = new Portal(entityType, fromWorld);
        setPortalOrthodoxShape(portal, facing, portalArea);
        portal.setDestinationDimension(toWorld.dimension());
        portal.setDestination(destination);
        return portal;
    }
}
