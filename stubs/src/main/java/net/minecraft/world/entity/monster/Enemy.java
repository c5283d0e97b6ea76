// Stand-in for Minecraft's Enemy: the marker interface of hostile mobs, as the mod tests for it.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
