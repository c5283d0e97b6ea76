// Stand-in for Minecraft's GameRenderer: only the members this mod calls. Nothing renders here: no shaders are
// loaded (the getters give null), the camera stays put and the world is never darkened.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera getMainCamera() { return mainCamera; }
    public LightTexture lightTexture() { return lightTexture; }
    public float getDarkenWorldAmount(float partialTick) { return 0.0F; }

    public static ShaderInstance getPositionTexShader() { return null; }
    public static ShaderInstance getRendertypeEntityTranslucentShader() { return null; }
    public static ShaderInstance getRendertypeEntityCutoutNoCullShader() { return null; }
}
