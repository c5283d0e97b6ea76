// Stand-in for Minecraft's LevelReader: read access to a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();
    net.minecraft.core.RegistryAccess registryAccess();
    DimensionType dimensionType();
    Holder<Biome> getBiome(BlockPos pos);
    int getHeight(Heightmap.Types type, int x, int z);
    /**
     * Always true here; Minecraft reports whether the chunk is loaded.
     */
    default boolean hasChunk(int x, int z) { return true; }
    default boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    default int getSeaLevel() { return 63; }
}
