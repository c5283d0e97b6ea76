// Stand-in for Minecraft's SoundManager: only the members this mod calls. There is no sound device and no sound
// index here: no event resolves and nothing is heard; it keeps the sounds it is asked to play until they stop.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) { return null; }
    public void play(SoundInstance sound) { playing.add(sound); }
    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound) && !(sound instanceof TickableSoundInstance t && t.isStopped());
    }
    public void stop(SoundInstance sound) { playing.remove(sound); }
    public void stop(ResourceLocation location, SoundSource source) {
        playing.removeIf(s -> location == null || location.equals(s.getLocation()));
    }
    /** The sounds played and not stopped since the last call, which forgets them. */
    public List<SoundInstance> takePlaying() {
        List<SoundInstance> out = List.copyOf(playing);
        playing.clear();
        return out;
    }
}
