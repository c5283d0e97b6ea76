// Stand-in for Minecraft's ChunkGenerator: its biome source, and the nearest structure start a level keeps.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();
    public BiomeSource getBiomeSource() { return biomeSource; }
    /**
     * The nearest start of one of the structures within {@code radius} chunks, by rings of chunks around the
     * origin; its position is the middle of the start's chunk at y 0.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos origin, int radius, boolean skipKnown) {
        ChunkPos from = new ChunkPos(origin);
        for (int ring = 0; ring <= radius; ring++) {
            Pair<BlockPos, Holder<Structure>> nearest = null;
            for (int dx = -ring; dx <= ring; dx++)
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    ChunkPos chunk = new ChunkPos(from.x + dx, from.z + dz);
                    for (StructureStart start : level.structureManager().startsForStructure(chunk, s -> true)) {
                        if (!new ChunkPos(start.getBoundingBox().getCenter()).equals(chunk)) continue;
                        for (Holder<Structure> holder : structures) {
                            if (holder.value() != start.getStructure()) continue;
                            BlockPos at = new BlockPos(chunk.getMiddleBlockX(), 0, chunk.getMiddleBlockZ());
                            if (nearest == null || at.distSqr(origin) < nearest.getFirst().distSqr(origin)) nearest = Pair.of(at, holder);
                        }
                    }
                }
            if (nearest != null) return nearest;
        }
        return null;
    }
}
