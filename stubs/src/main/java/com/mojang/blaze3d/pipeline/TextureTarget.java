// Stand-in for Minecraft's TextureTarget: only the members this mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }
}
