/*
 * Plays a one-off, listener-relative block-category sound through the client sound manager,
 * skipping the call when there is no manager or the volume is 0.001 or less.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** Client-only one-shot played through {@link TardisOneShotSoundInstance}. */
public final class TardisLocalSound {

	private TardisLocalSound() {
	}

	public static void play(ResourceLocation sound, float volume, float pitch) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.getSoundManager() == null || volume <= 0.001F) {
			return;
		}
		mc.getSoundManager().play(new TardisOneShotSoundInstance(sound, SoundSource.BLOCKS, volume, pitch));
	}
}
