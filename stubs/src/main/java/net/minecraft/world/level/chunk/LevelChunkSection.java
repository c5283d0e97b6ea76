// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 view of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int sectionY;

    LevelChunkSection(ChunkAccess chunk, int sectionY) { this.chunk = chunk; this.sectionY = sectionY; }
    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, (sectionY << 4) + y, chunk.getPos().getMinBlockZ() + z));
    }
    /**
     * Builds a new container from all 4096 positions on each call, unlike Minecraft, which returns
     * the section's stored container.
     */
    public PalettedContainer<BlockState> getStates() {
        java.util.List<BlockState> all = new java.util.ArrayList<>();
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) all.add(getBlockState(x, y, z));
        return new PalettedContainer<>(all);
    }
    public boolean hasOnlyAir() {
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) if (!getBlockState(x, y, z).isAir()) return false;
        return true;
    }
}
