// Stand-in for Minecraft's Structure.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
