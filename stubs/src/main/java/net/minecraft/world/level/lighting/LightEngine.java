// Stand-in for Minecraft's LightEngine: only the type and the field this mod's mixins name.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

public abstract class LightEngine {
    protected final LightChunkGetter chunkSource;
    protected LightEngine(LightChunkGetter chunkSource) { this.chunkSource = chunkSource; }
}
