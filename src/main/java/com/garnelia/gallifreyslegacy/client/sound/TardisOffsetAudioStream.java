/*
 * Wraps an AudioStream so that the first skipSeconds of audio are read and discarded before the
 * first chunk is returned; every later read passes straight through to the delegate.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/** Skips the first N seconds of a stream (assumes 16-bit samples). */
final class TardisOffsetAudioStream implements AudioStream {

	private final AudioStream delegate;
	private final float skipSeconds;
	private long skipBytesRemaining = -1;
	private boolean skipping = true;

	TardisOffsetAudioStream(AudioStream delegate, float skipSeconds) {
		this.delegate = delegate;
		this.skipSeconds = Math.max(0f, skipSeconds);
	}

	@Override
	public AudioFormat getFormat() {
		return delegate.getFormat();
	}

	@Override
	public ByteBuffer read(int size) throws IOException {
		if (skipping && skipSeconds > 0f) {
			if (skipBytesRemaining < 0) {
				var format = getFormat();
				// Computed lazily on the first read at 2 bytes per sample per channel; 1.5 s of
				// 44100 Hz stereo is 264,600 bytes, read in chunks of at most 16,384.
				skipBytesRemaining = (long) (skipSeconds * format.getSampleRate() * format.getChannels() * 2);
			}
			while (skipBytesRemaining > 0) {
				int chunk = (int) Math.min(skipBytesRemaining, 16_384);
				ByteBuffer discarded = delegate.read(chunk);
				// An empty read means the stream ended inside the skipped region, so skipping
				// stops and the empty buffer is returned as is.
				if (!discarded.hasRemaining()) {
					skipping = false;
					return discarded;
				}
				skipBytesRemaining -= discarded.remaining();
			}
			skipping = false;
		}
		return delegate.read(size);
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}
}
