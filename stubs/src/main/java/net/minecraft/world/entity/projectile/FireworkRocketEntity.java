// Stand-in for Minecraft's FireworkRocketEntity: only what this mod tests or reads.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class FireworkRocketEntity extends Projectile {
    protected FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) { super(type, level); }
}
