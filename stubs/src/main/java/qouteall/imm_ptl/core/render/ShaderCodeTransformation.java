// Stand-in for Immersive Portals' ShaderCodeTransformation: shader source patching (plain: sources stay as given).
package qouteall.imm_ptl.core.render;

import com.mojang.blaze3d.shaders.Program;

public class ShaderCodeTransformation {
    public static String transform(Program.Type type, String shaderId, String inputCode) {
        return inputCode;
    }

    public static boolean shouldAddUniform(String shaderName) {
        return false;
    }
}
