// Stand-in for Minecraft's ChunkGenerator: its biome source; no structures are ever found.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.structure.Structure;

public abstract class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();
    public BiomeSource getBiomeSource() { return biomeSource; }
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos origin, int radius, boolean skipKnown) { return null; }
}
