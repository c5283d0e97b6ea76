// Stand-in for Minecraft's StructureManager: structure starts in a level (a plain world has none).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    public StructureStart getStructureAt(BlockPos pos, Structure structure) { return StructureStart.INVALID_START; }
    public java.util.List<StructureStart> startsForStructure(ChunkPos pos, java.util.function.Predicate<Structure> filter) { return java.util.List.of(); }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) { return StructureStart.INVALID_START; }
}
