// Stand-in for Minecraft's DimensionSpecialEffects: only the members this mod calls. Plain: fog colour is passed
// through, no sunrise tint, no fog anywhere.
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

public class DimensionSpecialEffects {
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) { return fogColor; }
    public float[] getSunriseColor(float timeOfDay, float partialTick) { return null; }
    public boolean isFoggyAt(int x, int z) { return false; }
}
