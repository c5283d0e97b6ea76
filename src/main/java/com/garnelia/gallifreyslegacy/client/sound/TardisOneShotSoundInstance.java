package com.garnelia.gallifreyslegacy.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Fire-and-forget listener-relative sound; stops when the client level goes away. */
public final class TardisOneShotSoundInstance extends AbstractTickableSoundInstance {

	public TardisOneShotSoundInstance(ResourceLocation soundId,
	                                  SoundSource source,
	                                  float volume,
	                                  float pitch) {
		super(SoundEvent.createVariableRangeEvent(soundId), source, RandomSource.create());
		// Not looping, so it plays once. Volume and pitch are fixed because tick() never changes
		// them.
		this.looping = false;
		this.delay = 0;
		/* Relative to the listener with no attenuation — follows the player at any distance. */
		this.relative = true;
		this.attenuation = SoundInstance.Attenuation.NONE;
		this.volume = volume;
		this.pitch = pitch;
	}

	@Override
	public void tick() {
		// Stops as soon as the client level is null. Otherwise tick() leaves the sound alone.
		if (Minecraft.getInstance().level == null) {
			this.stop();
		}
	}
}
