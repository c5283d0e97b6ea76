/*
 * Intercepts the point where Flywheel's shader compilation hands source text to OpenGL: vertex
 * shaders are rewritten by the compat transform, and every other stage passes through unchanged.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.flywheel;

import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;

import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.gl.shader.ShaderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Runs Flywheel's vertex shader sources through the portal clip transform before upload. */
@Mixin(Compilation.class)
public abstract class MixinFlywheelCompilation {

    /**
     * The redirect replaces the safeShaderSource call inside compile; the trailing type and name
     * parameters are compile's own arguments, which Mixin appends after the redirected call's
     * arguments.
     */
    @Redirect(
            method = "compile",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/engine_room/flywheel/backend/gl/GlCompat;safeShaderSource(ILjava/lang/CharSequence;)V"))
    private static void gallifreys$clipFlywheelShaderSource(int shaderId, CharSequence source, ShaderType type, String name) {
        // The source is converted to a String once, because the transform takes and returns a
        // String.
        String src = source.toString();
        if (ImmersivePortalsFlywheelCompat.isVertexShader(type)) {
            src = ImmersivePortalsFlywheelCompat.transformVertexShader(src, name);
        }
        // The upload is always issued, with either the transformed or the untouched source;
        // dropping it would leave the shader without any source.
        GlCompat.safeShaderSource(shaderId, src);
    }
}
