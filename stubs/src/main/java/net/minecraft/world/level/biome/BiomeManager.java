// Stand-in for Minecraft's BiomeManager.
package net.minecraft.world.level.biome;

public class BiomeManager {
    private final net.minecraft.world.level.LevelReader level;
    public BiomeManager(net.minecraft.world.level.LevelReader level) { this.level = level; }
    public net.minecraft.core.Holder<Biome> getNoiseBiomeAtQuart(int x, int y, int z) { return level.getBiome(new net.minecraft.core.BlockPos(x << 2, y << 2, z << 2)); }
    /** A one-way mix of the world seed (any stable hash serves). */
    public static long obfuscateSeed(long seed) {
        long h = seed * 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 31);
    }
}
