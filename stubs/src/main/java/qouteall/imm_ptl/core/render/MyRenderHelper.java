// Stand-in for Immersive Portals' MyRenderHelper: only the members this mod calls (nothing is drawn).
package qouteall.imm_ptl.core.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class MyRenderHelper {
    public static void drawScreenFrameBuffer(RenderTarget textureProvider, boolean doUseAlphaBlend, boolean doEnableModifyAlpha) {
    }
}
