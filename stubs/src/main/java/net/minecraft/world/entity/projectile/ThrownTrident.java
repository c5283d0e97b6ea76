// Stand-in for Minecraft's ThrownTrident: only what this mod tests or reads.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class ThrownTrident extends AbstractArrow {
    protected ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }
}
