// Stand-in for NeoForge's AuxiliaryLightManager: extra per-position block light a chunk carries.
package net.neoforged.neoforge.common.world;

import net.minecraft.core.BlockPos;

public interface AuxiliaryLightManager {
    void setLightAt(BlockPos pos, int value);

    int getLightAt(BlockPos pos);
}
