// Stand-in for Immersive Portals' Mirror: a portal that shows its own side.
package qouteall.imm_ptl.core.portal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Mirror extends Portal {
    public Mirror(EntityType<?> entityType, Level level) {
        super(entityType, level);
    }
}
