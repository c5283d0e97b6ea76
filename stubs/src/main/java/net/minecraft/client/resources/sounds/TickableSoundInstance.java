// Stand-in for Minecraft's TickableSoundInstance: only the members this mod calls or overrides.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();
    void tick();
}
