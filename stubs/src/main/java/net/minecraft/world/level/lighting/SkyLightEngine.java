// Stand-in for Minecraft's SkyLightEngine.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * Spreads no light, unlike Minecraft's.
 */
public class SkyLightEngine extends LightEngine {
    public SkyLightEngine(LightChunkGetter chunkSource) { super(chunkSource); }
}
