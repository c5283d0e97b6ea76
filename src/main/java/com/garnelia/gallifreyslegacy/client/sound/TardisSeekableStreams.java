/*
 * Opens a sound's audio stream so that playback starts partway through, wrapping it in
 * TardisOffsetAudioStream. The seek in seconds comes from a progress in the range 0 to 1 and a
 * length in ticks, at 20 ticks per second.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.util.Mth;

final class TardisSeekableStreams {
    private TardisSeekableStreams() {}

    static CompletableFuture<AudioStream> open(SoundBufferLibrary soundBuffers, Sound sound, boolean looping,
                                               float startProgress, int durationTicks) {
        float progress = Mth.clamp(startProgress, 0.0f, 0.999f);
        // Near-zero progress or an unknown length opens the plain stream with no offset.
        if (progress <= 0.001f || durationTicks <= 0) {
            return soundBuffers.getStream(sound.getPath(), looping);
        }
        // For example, 100 ticks is 5 s, so progress 0.4 skips 2 s.
        float durationSeconds = durationTicks / 20.0f;
        float skipSeconds = progress * durationSeconds;
        if (looping && durationSeconds > 0.0f) {
            skipSeconds %= durationSeconds;
        }
        // The lambda needs an effectively final copy because skipSeconds may be reassigned above.
        final float seek = skipSeconds;
        return soundBuffers.getStream(sound.getPath(), looping)
                .thenApply(stream -> new TardisOffsetAudioStream(stream, seek));
    }
}
