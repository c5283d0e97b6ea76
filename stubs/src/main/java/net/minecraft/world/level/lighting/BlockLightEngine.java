// Stand-in for Minecraft's BlockLightEngine.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * Spreads no light, unlike Minecraft's.
 */
public class BlockLightEngine extends LightEngine {
    public BlockLightEngine(LightChunkGetter chunkSource) { super(chunkSource); }
}
