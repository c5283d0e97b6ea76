// Stand-in for Minecraft's Portal: marker for portal blocks.
package net.minecraft.world.level.block;

public interface Portal {
}
