// Stand-in for Minecraft's Biome: plain (no ambient loop, rain, default colours).
package net.minecraft.world.level.biome;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/**
 * Every biome gives the same fixed values here, unlike Minecraft's per-biome settings.
 */
public class Biome {
    public Optional<Holder<SoundEvent>> getAmbientLoop() { return Optional.empty(); }
    public Precipitation getPrecipitationAt(BlockPos pos) { return Precipitation.RAIN; }
    public int getSkyColor() { return 7907327; }
    public int getFogColor() { return 12638463; }
    public int getWaterFogColor() { return 329011; }

    public enum Precipitation { NONE, RAIN, SNOW }
}
