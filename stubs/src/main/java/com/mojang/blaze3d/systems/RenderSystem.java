// Stand-in for Minecraft's RenderSystem: only the members this mod calls. No GL here: state calls do nothing,
// the matrices, the shader and the shader textures are kept so readers get what was set.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import java.util.function.Supplier;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static Matrix4f projection = new Matrix4f();
    private static ShaderInstance shader;
    private static float fogStart, fogEnd = 1.0F;
    private static final float[] FOG_COLOR = {0, 0, 0, 1};
    private static final int[] SHADER_TEXTURES = new int[12];

    private RenderSystem() {}

    /**
     * Checks nothing here, unlike Minecraft, which fails when this is called off the render thread
     * after start-up.
     */
    public static void assertOnRenderThreadOrInit() {}
    public static void bindTexture(int texture) {}
    public static void clearColor(float r, float g, float b, float a) {}
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}
    public static void defaultBlendFunc() {}
    public static void depthMask(boolean flag) {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) { projection = new Matrix4f(matrix); }
    public static ShaderInstance getShader() { return shader; }
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    /**
     * Fixed at 0 here, unlike Minecraft, where the shader game time advances as the level renders.
     */
    public static float getShaderGameTime() { return 0.0F; }
    public static void setShaderFogColor(float r, float g, float b) { FOG_COLOR[0] = r; FOG_COLOR[1] = g; FOG_COLOR[2] = b; }
    public static void setShaderFogStart(float start) { fogStart = start; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static float getShaderFogStart() { return fogStart; }
    public static float getShaderFogEnd() { return fogEnd; }
    public static void setShaderFogShape(FogShape shape) {}
    public static void setShaderTexture(int unit, ResourceLocation texture) {
        AbstractTexture found = Minecraft.getInstance().getTextureManager().getTexture(texture);
        SHADER_TEXTURES[unit] = found == null ? 0 : found.getId();
    }
    public static int getShaderTexture(int unit) { return SHADER_TEXTURES[unit]; }
}
