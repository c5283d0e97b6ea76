// Stand-in for Minecraft's RandomSequences.
package net.minecraft.world;

public class RandomSequences {
    public RandomSequences(long worldSeed) {}
}
