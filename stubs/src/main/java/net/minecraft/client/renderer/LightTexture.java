// Stand-in for Minecraft's LightTexture: only the members this mod calls. The packing of block and sky light is the
// game's (block << 4, sky << 20); updating the texture does nothing here.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }

    public void updateLightTexture(float partialTick) {}
}
