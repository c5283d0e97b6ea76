// Stand-in for Minecraft's SoundInstance (with NeoForge's getStream extension): only the members this mod calls or
// overrides.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;

import java.util.concurrent.CompletableFuture;

public interface SoundInstance {
    ResourceLocation getLocation();
    Sound getSound();
    boolean isRelative();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();

    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return soundBuffers.getStream(sound.getPath(), looping);
    }

    enum Attenuation { NONE, LINEAR }
}
