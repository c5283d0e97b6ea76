// Stand-in for Minecraft's SoundEngine: only the members this mod's mixin reaches.
package net.minecraft.client.sounds;

public class SoundEngine {
}
