// Stand-in for Minecraft's LocalPlayer: only the members this mod calls. The client's own player in a ClientLevel;
// a sound it plays is handed to the client's SoundManager at the player's position.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public void playSound(SoundEvent sound, float gain, float tone) {
        LocalPlayer at = this;
        Minecraft.getInstance().getSoundManager().play(new AbstractSoundInstance(sound, SoundSource.PLAYERS, getRandom()) {{
            volume = gain; pitch = tone; x = at.getX(); y = at.getY(); z = at.getZ();
        }});
    }
}
