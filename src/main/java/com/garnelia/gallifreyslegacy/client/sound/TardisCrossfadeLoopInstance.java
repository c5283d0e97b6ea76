package com.garnelia.gallifreyslegacy.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Non-looping ambient sound whose volume is steered from outside. Two of these are crossfaded
 * against each other to build one continuous bed.
 */
public final class TardisCrossfadeLoopInstance extends AbstractTickableSoundInstance {
    /**
     * Volume never drops below this floor, even when 0 is requested. Silencing an instance means
     * killing it.
     */
    private static final float MIN_VOLUME = 0.006F;

    private boolean killed;

    public TardisCrossfadeLoopInstance(ResourceLocation soundId, float pitch) {
        super(SoundEvent.createVariableRangeEvent(soundId),
                SoundSource.AMBIENT,
                RandomSource.create());
        // The sound does not loop. The owner keeps the bed continuous by starting a new instance
        // each cycle.
        this.looping = false;
        this.delay = 0;
        // Relative position with no attenuation plays the sound at the listener at a fixed level
        // wherever the player stands.
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.volume = MIN_VOLUME;
        this.pitch = pitch;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(MIN_VOLUME, volume);
    }

    /** Marks the sound to stop on its next tick. */
    public void kill() {
        this.killed = true;
    }

    @Override
    public void tick() {
        // Stops on the tick after kill(), or as soon as the client has no level.
        if (this.killed || Minecraft.getInstance().level == null) {
            this.stop();
        }
    }
}
