// Stand-in for Minecraft's DynamicTexture: only the members this mod calls. Keeps its image; uploads nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }
    public DynamicTexture(int width, int height, boolean clear) { this(new NativeImage(width, height, clear)); }

    public void upload() {}

    @Override public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
