// Stand-in for Immersive Portals' CrossPortalEntityRenderer: the map of entities colliding with portals.
package qouteall.imm_ptl.core.render;

import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public class CrossPortalEntityRenderer {
    private static final WeakHashMap<Entity, Object> collidedEntities = new WeakHashMap<>();
}
