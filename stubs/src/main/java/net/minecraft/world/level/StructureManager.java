// Stand-in for Minecraft's StructureManager: the structure starts of a level. A plain world has none; addStart
// puts one in, as world generation would.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final List<StructureStart> starts = new ArrayList<>();

    public void addStart(StructureStart start) { starts.add(start); }

    /** The start of this structure whose box holds the position. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart start : starts) if (start.getStructure() == structure && start.getBoundingBox().isInside(pos)) return start;
        return StructureStart.INVALID_START;
    }
    /** The starts whose box reaches into the chunk column. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> filter) {
        BoundingBox column = new BoundingBox(pos.getMinBlockX(), Integer.MIN_VALUE, pos.getMinBlockZ(), pos.getMaxBlockX(), Integer.MAX_VALUE, pos.getMaxBlockZ());
        List<StructureStart> out = new ArrayList<>();
        for (StructureStart start : starts) if (filter.test(start.getStructure()) && start.getBoundingBox().intersects(column)) out.add(start);
        return out;
    }
}
