// Stand-in for Minecraft's ChannelAccess: only the members this mod calls. No sound device here: a handle runs
// nothing.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.function.Consumer;

public class ChannelAccess {
    public class ChannelHandle {
        public void execute(Consumer<Channel> action) {}
    }
}
