/*
 * Plays a one-shot, listener-relative takeoff or landing clip that can begin partway through,
 * easing its volume toward a caller-set target each tick and tracking a logical playback fraction.
 * The constructor picks a duration in ticks and clamps the start fraction; getStream passes both
 * to TardisSeekableStreams so the audio opens at the same point the progress counter starts from.
 * Callers steer loudness through setTargetVolume and read position through playbackProgress.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import com.garnelia.gallifreyslegacy.content.TardisFlightSounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * One-shot takeoff/landing cue, started at {@code startProgress} into the clip.
 * {@code durationTicks} maps elapsed ticks to a playback fraction.
 */
public final class TardisFlightSoundInstance extends AbstractTickableSoundInstance {

	private static final float VOLUME_EASE = 0.30F;
	static final float KEEP_ALIVE_FLOOR = 0.0015F;
	private static final int FALLBACK_DURATION_TICKS = 160;

	private float targetVolume;
	private final int durationTicks;
	private final float startProgress;
	private float playbackProgress;

	public TardisFlightSoundInstance(ResourceLocation soundId,
	                                 float initialVolume,
	                                 float pitch,
	                                 float startProgress,
	                                 ResourceLocation exteriorType,
	                                 String slot) {
		super(SoundEvent.createVariableRangeEvent(soundId), SoundSource.BLOCKS, RandomSource.create());
		this.looping = false;
		this.delay = 0;
		this.relative = true;
		this.attenuation = SoundInstance.Attenuation.NONE;
		// Starts at no less than 0.001 even when initialVolume is zero or negative, while
		// targetVolume keeps the raw value.
		this.volume = Math.max(0.001F, initialVolume);
		this.pitch = pitch;
		this.targetVolume = initialVolume;
		TardisSoundEnvelope.Envelope env = TardisSoundEnvelope.forExteriorSlot(exteriorType, slot);
		int analysed = env.isValid() ? env.durationTicks() : FALLBACK_DURATION_TICKS;
		int fileTicks = "land".equals(slot)
				? TardisFlightSounds.landDurationTicks(exteriorType)
				: TardisFlightSounds.takeoffDurationTicks(exteriorType);
		// The duration from TardisFlightSounds wins when positive; otherwise the slot envelope's
		// length is used, or 160 ticks when that envelope is invalid.
		this.durationTicks = fileTicks > 0 ? fileTicks : analysed;
		// Kept below 1 so the clip never opens at its very end; for example 1.2 becomes 0.999 and
		// -0.5 becomes 0.
		this.startProgress = Mth.clamp(startProgress, 0f, 0.999f);
		this.playbackProgress = this.startProgress;
	}

	public void setTargetVolume(float volume) {
		this.targetVolume = volume;
	}

	/** Clip-complete fraction, advanced per tick. */
	public float playbackProgress() {
		return playbackProgress;
	}

	/** No-op: the locally advanced playback progress is authoritative. */
	public void syncPlaybackProgress(float shellProgress) {
	}

	@Override
	public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
		return TardisSeekableStreams.open(soundBuffers, sound, looping, startProgress, durationTicks);
	}

	@Override
	public void tick() {
		if (Minecraft.getInstance().level == null) {
			this.stop();
			return;
		}
		// Closes 30% of the remaining gap per tick but never drops under KEEP_ALIVE_FLOOR; fading
		// from 1 toward 0 gives 0.7, 0.49, and so on, settling at 0.0015 rather than zero.
		this.volume = Math.max(Mth.lerp(VOLUME_EASE, this.volume, this.targetVolume), KEEP_ALIVE_FLOOR);
		if (durationTicks > 0) {
			// Pitch scales the step because a higher pitch plays the clip faster; at pitch 1 with
			// 160 ticks each tick adds 0.00625, so progress from 0 reaches 1 after 160 ticks and
			// then holds at 1.
			playbackProgress = Math.min(1f, playbackProgress + pitch / (float) durationTicks);
		}
	}
}
