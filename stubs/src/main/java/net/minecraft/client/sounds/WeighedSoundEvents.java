// Stand-in for Minecraft's WeighedSoundEvents: only the members this mod calls (none): one sound event that a
// sounds.json declares.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
