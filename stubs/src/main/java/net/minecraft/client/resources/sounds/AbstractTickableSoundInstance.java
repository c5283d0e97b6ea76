// Stand-in for Minecraft's AbstractTickableSoundInstance: only the members this mod calls or overrides.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Adds a stopped flag that stop sets and isStopped reports.
 */
public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent soundEvent, SoundSource source, RandomSource random) {
        super(soundEvent, source, random);
    }

    @Override public boolean isStopped() { return stopped; }

    protected final void stop() { stopped = true; }
}
