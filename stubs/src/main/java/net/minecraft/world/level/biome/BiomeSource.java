// Stand-in for Minecraft's BiomeSource: the biomes a generator may place (none listed here).
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

public class BiomeSource {
    public Set<Holder<Biome>> possibleBiomes() { return Set.of(); }
}
