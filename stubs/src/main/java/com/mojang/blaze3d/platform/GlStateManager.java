// Stand-in for Minecraft's GlStateManager: only the members this mod calls. No GL here: every call does nothing.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _bindTexture(int texture) {}
    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) {}
    public static void _glBindFramebuffer(int target, int framebuffer) {}
    public static void _glUseProgram(int program) {}
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}
}
