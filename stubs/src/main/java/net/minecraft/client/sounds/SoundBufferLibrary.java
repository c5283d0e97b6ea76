// Stand-in for Minecraft's SoundBufferLibrary: only the members this mod calls. There are no sound files here:
// opening a stream fails.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(ResourceLocation location, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException(location.toString()));
    }
}
