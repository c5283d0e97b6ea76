// Stand-in for Minecraft's audio Channel: only the members this mod calls. No sound device here: calls do nothing.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

public class Channel {
    public void setRelative(boolean relative) {}
    public void disableAttenuation() {}
    public void setSelfPosition(Vec3 position) {}
}
