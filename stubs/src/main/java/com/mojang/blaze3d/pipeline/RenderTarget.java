// Stand-in for Minecraft's RenderTarget: only the members this mod calls. Keeps its size, ids and stencil flag; no GL.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private boolean stencilEnabled;

    public RenderTarget(boolean useDepth) {}

    public int getColorTextureId() { return colorTextureId; }
    public int getDepthTextureId() { return depthBufferId; }
    public boolean isStencilEnabled() { return stencilEnabled; }
    public void enableStencil() { stencilEnabled = true; }
    public void clear(boolean clearError) {}
    public void setClearColor(float r, float g, float b, float a) {}
    public void bindWrite(boolean setViewport) {}
    public void unbindWrite() {}
    public void destroyBuffers() {}
}
