// Stand-in for Minecraft's resolved Sound: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;

    public Sound(ResourceLocation location) { this.location = location; }

    public int getAttenuationDistance() { return 16; }
    public ResourceLocation getPath() { return location.withPath("sounds/" + location.getPath() + ".ogg"); }
}
