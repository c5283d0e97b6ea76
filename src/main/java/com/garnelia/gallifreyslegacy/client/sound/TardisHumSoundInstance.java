/*
 * Plays a looping, listener-relative ambient hum whose volume and pitch ease each tick toward
 * targets set by the caller. The constructor takes the loop length from the sound's envelope (600
 * ticks when none is valid) and wraps the start fraction; getStream passes both to
 * TardisSeekableStreams so the audio and the logical loopProgress begin at the same point.
 * keepAlive keeps the slower 10% volume ease, while fadeOutAndStop sets the target to 0 and
 * switches to 28% per tick. tick then stops the sound once the volume reaches 0.004 or less, and
 * it also stops as soon as the client has no level.
 */
package com.garnelia.gallifreyslegacy.client.sound;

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

/** Looping interior hum — easy fade-in, exponential-style fade out, slow pitch ride. */
public final class TardisHumSoundInstance extends AbstractTickableSoundInstance {

	private static final float VOLUME_EASE = 0.10F;
	private static final float FADE_OUT_EASE = 0.28F;
	/** Snap to stop once below this — avoids a long tail. */
	private static final float SILENCE_EPSILON = 0.004F;
	/** Fallback loop length when no valid envelope is available. */
	private static final int FALLBACK_LOOP_TICKS = 600;

	private float targetVolume;
	private float targetPitch;
	/**
	 * Starts true so a new hum uses the normal ease; fadeOutAndStop clears it and keepAlive sets
	 * it again, but keepAlive does not restore the target volume.
	 */
	private boolean keepAlive = true;
	private final int loopDurationTicks;
	private final float startLoopProgress;
	private float loopProgress;
	private int ticksPlaying;

	public TardisHumSoundInstance(ResourceLocation soundId, float initialVolume, float pitch) {
		this(soundId, initialVolume, pitch, 0f);
	}

	public TardisHumSoundInstance(ResourceLocation soundId,
	                              float initialVolume,
	                              float pitch,
	                              float startLoopProgress) {
		super(SoundEvent.createVariableRangeEvent(soundId), SoundSource.AMBIENT, RandomSource.create());
		this.looping = true;
		this.delay = 0;
		this.relative = true;
		this.attenuation = SoundInstance.Attenuation.NONE;
		this.volume = initialVolume;
		this.pitch = pitch;
		this.targetVolume = initialVolume;
		this.targetPitch = pitch;
		TardisSoundEnvelope.Envelope env = TardisSoundEnvelope.forSoundEvent(soundId);
		this.loopDurationTicks = env.isValid() ? env.durationTicks() : FALLBACK_LOOP_TICKS;
		this.startLoopProgress = wrapLoopProgress(startLoopProgress);
		this.loopProgress = this.startLoopProgress;
	}

	public void setTargetVolume(float volume) {
		this.targetVolume = volume;
	}

	public void setTargetPitch(float pitch) {
		this.targetPitch = pitch;
	}

	/** Marks the hum as still wanted, using the normal volume ease. */
	public void keepAlive() {
		this.keepAlive = true;
	}

	/** Ease to silence then {@link #stop()} in {@link #tick()}. */
	public void fadeOutAndStop() {
		this.targetVolume = 0f;
		this.keepAlive = false;
	}

	/** Loop-relative playback position, advanced logically per tick. */
	public float loopProgress() {
		return loopProgress;
	}

	@Override
	public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
		return TardisSeekableStreams.open(soundBuffers, sound, looping, startLoopProgress, loopDurationTicks);
	}

	@Override
	public void tick() {
		if (Minecraft.getInstance().level == null) {
			this.stop();
			return;
		}
		// Fading from 1 at 28% per tick reaches 0.004 after about 17 ticks; at the 10% ease it
		// would take about 52.
		float ease = keepAlive ? VOLUME_EASE : FADE_OUT_EASE;
		this.volume = Mth.lerp(ease, this.volume, this.targetVolume);
		// Pitch always uses the 10% ease, whether or not the hum is fading out.
		this.pitch = Mth.lerp(VOLUME_EASE, this.pitch, this.targetPitch);
		ticksPlaying++;
		if (loopDurationTicks > 0) {
			// Recomputed from the start point and the tick count rather than accumulated, using
			// the current pitch; start 0.9 after 120 ticks at pitch 1 with a 600-tick loop gives
			// 1.1, which wraps to 0.1.
			float advanced = startLoopProgress + ticksPlaying * pitch / (float) loopDurationTicks;
			this.loopProgress = advanced - (float) Math.floor(advanced);
		}
		// Only a hum that is fading out stops here; one still kept alive keeps playing even at
		// volume 0.
		if (!keepAlive && this.volume <= SILENCE_EPSILON) {
			this.stop();
		}
	}

	private static float wrapLoopProgress(float progress) {
		// Maps any value into the range from 0 up to but not including 1; -0.25 becomes 0.75 and
		// 2.4 becomes 0.4.
		float wrapped = progress - (float) Math.floor(progress);
		return wrapped < 0f ? wrapped + 1f : wrapped;
	}
}
