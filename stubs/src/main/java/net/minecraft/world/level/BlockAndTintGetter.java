// Stand-in for Minecraft's BlockAndTintGetter: block lookup with light (plain: full light).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    default int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : getLightEmission(pos); }
    default boolean canSeeSky(BlockPos pos) { return true; }
}
