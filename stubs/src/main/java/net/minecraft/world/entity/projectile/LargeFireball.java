// Stand-in for Minecraft's LargeFireball: only what this mod tests or reads.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class LargeFireball extends Fireball {
    protected LargeFireball(EntityType<? extends LargeFireball> type, Level level) { super(type, level); }
}
