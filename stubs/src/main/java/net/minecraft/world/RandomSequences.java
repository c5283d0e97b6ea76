// Stand-in for Minecraft's RandomSequences.
package net.minecraft.world;

public class RandomSequences {
    private final long worldSeed;
    public RandomSequences(long worldSeed) { this.worldSeed = worldSeed; }
}
