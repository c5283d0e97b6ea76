// Stand-in for Minecraft's SoundManager: only the members this mod calls. There is no sound device and no sound
// index here: no event resolves, nothing plays, so nothing is ever active.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    public WeighedSoundEvents getSoundEvent(ResourceLocation location) { return null; }
    public void play(SoundInstance sound) {}
    public boolean isActive(SoundInstance sound) { return false; }
    public void stop(SoundInstance sound) {}
    public void stop(ResourceLocation location, SoundSource source) {}
}
