// Stand-in for Minecraft's WitherSkull: only what this mod tests or reads.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class WitherSkull extends Fireball {
    protected WitherSkull(EntityType<? extends WitherSkull> type, Level level) { super(type, level); }
}
